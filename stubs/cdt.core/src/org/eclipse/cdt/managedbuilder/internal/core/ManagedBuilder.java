/*
 * Stand-in for CDT: the managed build (builder org.eclipse.cdt.managedbuilder.core.genmakebuilder). In the folder
 * of the active configuration it runs the pre-build step, the C compiler's command line for each C source, the
 * C linker's for ${ProjName}, then the post-build step, each as the tool's command line generator gives it and
 * with ${...} resolved. No makefiles and no dependency tracking: every build compiles all sources. An auto-build
 * whose changes lie only in the build folder or in .settings files other than the build settings builds nothing.
 * Commands and their output go to the console "CDT Build Console [<project>]".
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class ManagedBuilder extends IncrementalProjectBuilder {
	private static final Pattern BUILD_VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		ManagedProject managedProject = ManagedProject.get(project);
		if (managedProject == null) {
			return null;
		}
		Configuration config = (Configuration) managedProject.getDefaultConfiguration();
		IFolder folder = project.getFolder(config.getName());
		IResourceDelta delta = getDelta(project);
		if (kind == AUTO_BUILD && delta != null && !changesBuild(delta, folder)) {
			return null;
		}
		try (MessageConsoleStream out = console(project).newMessageStream()) {
			out.println("Building configuration " + config.getName() + " of " + project.getName());
			File dir = folder.getLocation().toFile();
			dir.mkdirs();
			try {
				for (String command : commands(project, managedProject, config, dir)) {
					run(resolve(command, project, config), dir, out);
				}
				out.println("Build Finished");
			} catch (CoreException e) {
				out.println("Build Failed: " + e.getMessage());
			}
		} catch (IOException e) {
		}
		folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		return null;
	}

	/** Whether the delta holds a file outside the build folder, other than a .settings file but the build settings. */
	private static boolean changesBuild(IResourceDelta delta, IFolder folder) {
		IResource resource = delta.getResource();
		if (resource.getType() == IResource.FILE) {
			return !resource.getParent().getProjectRelativePath().toString().equals(".settings")
					|| resource.getName().equals(ManagedProject.SETTINGS + ".prefs");
		}
		return !resource.equals(folder) && Arrays.stream(delta.getAffectedChildren()).anyMatch(child -> changesBuild(child, folder));
	}

	/** The build's command lines, unresolved: pre-build step, compiles, link, post-build step. */
	private static List<String> commands(IProject project, ManagedProject managedProject, Configuration config, File dir)
			throws CoreException {
		List<String> commands = new ArrayList<>();
		if (!config.getPrebuildStep().isEmpty()) {
			commands.add(config.getPrebuildStep());
		}
		Tool compiler = (Tool) config.getToolChain().getToolsBySuperClassId("cdt.managedbuild.tool.gnu.c.compiler")[0];
		Tool linker = (Tool) config.getToolChain().getToolsBySuperClassId("cdt.managedbuild.tool.gnu.c.linker")[0];
		List<String> objects = new ArrayList<>();
		List<IFolder> buildFolders = new ArrayList<>();
		for (IConfiguration each : managedProject.getConfigurations()) {
			buildFolders.add(project.getFolder(each.getName()));
		}
		for (IResource source : sources(project, buildFolders)) {
			String path = source.getProjectRelativePath().toString();
			String object = path.substring(0, path.length() - 1) + "o";
			new File(dir, object).getParentFile().mkdirs();
			objects.add("\"" + object + "\"");
			commands.add(commandLine(compiler, flags(compiler, false), "\"" + object + "\"", List.of("\"../" + path + "\"")));
		}
		objects.addAll(flags(linker, true));
		String artifact = config.getArtifactName() + (config.getArtifactExtension().isEmpty() ? "" : "." + config.getArtifactExtension());
		commands.add(commandLine(linker, flags(linker, false), "\"" + artifact + "\"", objects));
		if (!config.getPostbuildStep().isEmpty()) {
			commands.add(config.getPostbuildStep());
		}
		return commands;
	}

	/** The tool's flags: those of its library options (libraries true), or of all its other options. */
	private static List<String> flags(Tool tool, boolean libraries) {
		List<String> flags = new ArrayList<>();
		for (Option option : tool.options) {
			if (option.isLibs() == libraries) {
				flags.addAll(option.getCommandFlags());
			}
		}
		return flags;
	}

	private static String commandLine(Tool tool, List<String> flags, String output, List<String> inputs) {
		return tool.getCommandLineGenerator().generateCommandLineInfo(tool, tool.getToolCommand(), flags.toArray(new String[0]), "-o",
				"", output, inputs.toArray(new String[0]), null).getCommandLine();
	}

	/** The C sources in the container, outside the configurations' build folders. */
	private static List<IResource> sources(IContainer container, List<IFolder> buildFolders) throws CoreException {
		List<IResource> sources = new ArrayList<>();
		for (IResource member : container.members()) {
			if (member instanceof IContainer && !buildFolders.contains(member)) {
				sources.addAll(sources((IContainer) member, buildFolders));
			} else if ("c".equals(member.getFileExtension())) {
				sources.add(member);
			}
		}
		return sources;
	}

	/** ${name} from the configuration's build variables, ProjName and ConfigName; then Eclipse's variables. */
	private static String resolve(String text, IProject project, Configuration config) throws CoreException {
		Map<String, String> variables = new HashMap<>(config.environment);
		variables.put("ProjName", project.getName());
		variables.put("ConfigName", config.getName());
		Matcher matcher = BUILD_VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(sb, Matcher.quoteReplacement(variables.getOrDefault(matcher.group(1), matcher.group())));
		}
		return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(matcher.appendTail(sb).toString());
	}

	/** Runs the command line with sh in dir, its output to the console; a failure throws. */
	private static void run(String commandLine, File dir, MessageConsoleStream out) throws CoreException {
		out.println(commandLine);
		try {
			Process process = new ProcessBuilder("sh", "-c", commandLine).directory(dir).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					out.println(line);
				}
			}
			if (process.waitFor() != 0) {
				throw new CoreException(Status.error("\"" + commandLine + "\" exited with " + process.exitValue()));
			}
		} catch (IOException | InterruptedException e) {
			throw new CoreException(Status.error("\"" + commandLine + "\" cannot run: " + e.getMessage()));
		}
	}

	/** The project's build console, emptied, or a new one; shown. */
	private static MessageConsole console(IProject project) {
		String name = "CDT Build Console [" + project.getName() + "]";
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		MessageConsole console = null;
		for (IConsole existing : manager.getConsoles()) {
			if (existing.getName().equals(name)) {
				console = (MessageConsole) existing;
				console.clearConsole();
			}
		}
		if (console == null) {
			console = new MessageConsole(name, null);
			manager.addConsoles(new IConsole[] { console });
		}
		manager.showConsoleView(console);
		return console;
	}
}
