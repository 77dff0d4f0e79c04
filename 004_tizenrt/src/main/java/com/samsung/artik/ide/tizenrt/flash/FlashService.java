package com.samsung.artik.ide.tizenrt.flash;

import com.samsung.artik.ide.core.utils.Logger;
import com.samsung.artik.ide.tizenrt.Messages;
import com.samsung.artik.ide.tizenrt.debug.DebugUtil;
import com.samsung.artik.ide.tizenrt.utility.EclipseUtils;
import com.samsung.artik.ide.tizenrt.utility.LaunchMode;
import com.samsung.artik.ide.tizenrt.utility.PersistentPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Builds openocd command lines for one project and runs them from the OpenOCD script directory.
 * The process's error output is mirrored to a console and a progress dialog.
 */
public class FlashService {

	private IProject project;

	private String cmd_Bl1Bin;
	private String cmd_Bl2Bin;
	private String cmd_SssfwBin;
	private String cmd_WlanfwBin;
	private String openocdCmd;
	private String cmdCreator;
	
	private static final String STR_bl1 = "bl1";
	private static final String STR_bl2 = "bl2";
	private static final String STR_sssfw = "sssfw";
	private static final String STR_wlanfw = "wlanfw";
	private static final String STR_os = "os";
	private static final String FLASH_WRITE_OPERATION = "flash_write";
	private static final String BIN_SUFFIX = ".bin";
	private static final String PARAM_C = "-c";
	private static final String PARAM_F = "-f";
	private static final String CMD_EXIT = "exit";
	private static final String CMD_RESET = "reset";
	private static final String CMD_INIT = "init";
	private static final char SLASH_OLD = '\\';
	private static final char SLASH_NEW = '/';
	/**
	 * Regex replacement text: each whitespace run becomes a backslash and a space, so C:\my boot\
	 * turns into C:/my\ boot/ after the slash swap.
	 */
	private static final String SPACE_NEW = "\\\\ ";
	private static final String SYM_QUOTES = "\"";
	private static final String FLAG_DOWNLOADED = "downloaded";
	
	/**
	 * One progress unit for attaching to the output stream, before any line is read.
	 */
	private static final int TASK_OFFSET = 1;
	private static final int NUM_ONE = 1;
	
	private static final String CMD_BASH = "bash";
	private static final String TEMP_FILE = ".cmd_cache";
	private static final String CMD_CREATOR = "command";

	public FlashService(IProject project) {
		this.project = project;
		String bootBinPath = DebugUtil.getBootBinPath(project);
		// The binary name is appended straight to bootBinPath, so the path needs a trailing
		// separator: boot/ gives boot/bl1.bin.
		cmd_Bl1Bin = binCmdJointer(STR_bl1, bootBinPath, STR_bl1);
		cmd_Bl2Bin = binCmdJointer(STR_bl2, bootBinPath, STR_bl2);
		cmd_SssfwBin = binCmdJointer(STR_sssfw, bootBinPath, STR_sssfw);
		cmd_WlanfwBin = binCmdJointer(STR_wlanfw, bootBinPath, STR_wlanfw);
		openocdCmd = DebugUtil.getOpenOCDCmdWithPath(project);
		// Plain concatenation, so the OpenOCD path must end with a separator for the command file
		// name to join onto it.
		cmdCreator = DebugUtil.getOpenOCDPath(project) + CMD_CREATOR;
	}

	public void flashAll(Shell shell) throws IOException, InvocationTargetException, InterruptedException {
		Process proc = executeFlashAll();
		MessageConsoleStream out = prepareConsole();
		printMsgWithProgress(shell, proc, out, FlashMode.ALL);
	}

	public void flashOS(Shell shell, String launchMode) throws IOException, InvocationTargetException,
			InterruptedException {
		Process proc = executeFlashOS(launchMode);
		MessageConsoleStream out = prepareConsole();
		printMsgWithProgress(shell, proc, out, FlashMode.OS);
	}

	/**
	 * Reset board only
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void resetOnly() throws IOException, InterruptedException {
		String[] paramList;
		if (EclipseUtils.isLinux()) {
			paramList = new String[] { cmdCreator, openocdCmd, PARAM_F, DebugUtil.getArtikCfg(), PARAM_C, CMD_INIT,
					PARAM_C, CMD_RESET, PARAM_C, CMD_EXIT };
			// For Linux, need execute prepare template first
			paramList = prepareCmdFile(paramList);
		} else {
			paramList = new String[] { openocdCmd, PARAM_F, DebugUtil.getArtikCfg(), PARAM_C, CMD_INIT, PARAM_C,
					CMD_RESET, PARAM_C, CMD_EXIT };
		}
		printMsg2Console(executeFlash(paramList), null);
	}

	/**
	 * Flash All:
	 * <p/>
	 * openocd -f &lt;artik cfg&gt; -c "flash_write bl1 &lt;boot dir&gt;bl1.bin"
	 * -c "flash_write bl2 &lt;boot dir&gt;bl2.bin" -c "flash_write sssfw
	 * &lt;boot dir&gt;sssfw.bin" -c "flash_write wlanfw &lt;boot dir&gt;wlanfw.bin" -c "flash_write os
	 * &lt;head bin&gt;" -c reset -c exit
	 * 
	 * @return
	 * @throws IOException
	 */
	private Process executeFlashAll() throws IOException, InterruptedException {
		String[] paramList;
		if (EclipseUtils.isLinux()) {
			// On Linux the full argument list goes to the command creator first; what finally runs
			// is bash on the cache file.
			paramList = new String[] { cmdCreator, openocdCmd, PARAM_F, DebugUtil.getArtikCfg(), PARAM_C, cmd_Bl1Bin,
					PARAM_C, cmd_Bl2Bin, PARAM_C, cmd_SssfwBin, PARAM_C, cmd_WlanfwBin, PARAM_C, getOSBinCmd(),
					PARAM_C, CMD_RESET, PARAM_C, CMD_EXIT };
			// For Linux, need execute prepare template first
			paramList = prepareCmdFile(paramList);
		} else {
			paramList = new String[] { openocdCmd, PARAM_F, DebugUtil.getArtikCfg(), PARAM_C, cmd_Bl1Bin, PARAM_C,
					cmd_Bl2Bin, PARAM_C, cmd_SssfwBin, PARAM_C, cmd_WlanfwBin, PARAM_C, getOSBinCmd(), PARAM_C,
					CMD_RESET, PARAM_C, CMD_EXIT };
		}
		// Marked and flushed when the command is launched, whatever the outcome of openocd.
		PersistentPreferences.setSystemFlashed(DebugUtil.getActiveBuildMode(project), project);
		PersistentPreferences.flush(project);
		return executeFlash(paramList);
	}

	/**
	 * Flash OS
	 * <p/>
	 * For Run mode:
	 * <p/>
	 * openocd -f &lt;artik cfg&gt; -c "flash_write os
	 * &lt;head bin&gt;" -c reset -c exit
	 * <p/>
	 * For Debug mode:
	 * <p/>
	 * openocd -f &lt;artik cfg&gt; -c "flash_write os
	 * &lt;head bin&gt;" -c exit
	 * 
	 * @param launchMode
	 *            - run or debug mode
	 * @return
	 * @throws IOException
	 */
	private Process executeFlashOS(String launchMode) throws IOException, InterruptedException {
		String[] paramList;
		// Only the debug mode name skips reset; every other value gets the run command. A null
		// launchMode throws here.
		if (launchMode.equals(LaunchMode.DEBUG.getName())) {
			if (EclipseUtils.isLinux()) {
				paramList = new String[] { cmdCreator, openocdCmd, PARAM_F, DebugUtil.getArtikCfg(), PARAM_C,
						getOSBinCmd(), PARAM_C, CMD_EXIT };
				paramList = prepareCmdFile(paramList);
			} else {
				paramList = new String[] { openocdCmd, PARAM_F, DebugUtil.getArtikCfg(), PARAM_C, getOSBinCmd(),
						PARAM_C, CMD_EXIT };
			}
		} else {
			if (EclipseUtils.isLinux()) {
				paramList = new String[] { cmdCreator, openocdCmd, PARAM_F, DebugUtil.getArtikCfg(), PARAM_C,
						getOSBinCmd(), PARAM_C, CMD_RESET, PARAM_C, CMD_EXIT };
				paramList = prepareCmdFile(paramList);
			} else {
				paramList = new String[] { openocdCmd, PARAM_F, DebugUtil.getArtikCfg(), PARAM_C, getOSBinCmd(),
						PARAM_C, CMD_RESET, PARAM_C, CMD_EXIT };
			}
		}
		return executeFlash(paramList);
	}

	/**
	 * Starts the creator with the whole list, then returns a list that runs .cmd_cache with bash.
	 * That relative name resolves against the script directory set in executeFlash, and the flash
	 * time is written on both launches.
	 */
	private String[] prepareCmdFile(String[] paramList) throws IOException, InterruptedException {
		// For Linux, need execute prepare template first; .cmd_cache is written once the creator has ended
		executeFlash(paramList).waitFor();
		return new String[] { CMD_BASH, TEMP_FILE };
	}

	/**
	 * Every launch stamps the flash time first. A null environment lets the child inherit this
	 * process's environment. The working directory makes relative names such as .cmd_cache resolve
	 * in the script directory.
	 */
	private Process executeFlash(String[] paramList) throws IOException {
		setFlashTime();
		String openOCDScriptPath = DebugUtil.getOpenOCDScriptPath(project);
		return Runtime.getRuntime().exec(paramList, null, new File(openOCDScriptPath));
	}

	private void setFlashTime() {
		String activeMode = DebugUtil.getActiveBuildMode(project);
		// Stored as epoch milliseconds per active build mode and flushed right away.
		String currentTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
		PersistentPreferences.putCR4FlashTime(activeMode, currentTime, project);
		PersistentPreferences.flush(project);
	}

	/**
	 * To find and create console
	 * 
	 * @return Console stream
	 */
	private MessageConsoleStream prepareConsole() {
		MessageConsole myconsole = getConsole(Messages.Flash_console_name);
		MessageConsoleStream out = myconsole.newMessageStream();
		out.setActivateOnWrite(true);
		return out;
	}

	/**
	 * Reuses any console with this name; the cast assumes such a console is a MessageConsole. Only
	 * a newly created console is shown here; later writes bring it forward through
	 * setActivateOnWrite.
	 */
	private MessageConsole getConsole(String name) {
		IConsoleManager conMgr = ConsolePlugin.getDefault().getConsoleManager();
		IConsole[] existCon = conMgr.getConsoles();
		for (IConsole con : existCon) {
			if (con.getName().equals(name)) {
				return (MessageConsole) con;
			}
		}
		// New console
		MessageConsole myconsole = new MessageConsole(name, null);

		conMgr.addConsoles(new IConsole[] { myconsole });
		conMgr.showConsoleView(myconsole);

		return myconsole;
	}

	/**
	 * Reads the process's error stream and uses its lines as progress monitor
	 * display; each line is also printed to the console.
	 * 
	 * @param shell
	 *            - parent shell of the progress dialog.
	 * @param proc
	 *            - process whose stream is read
	 * @param out
	 *            - console stream the process messages are printed to.
	 * @param flashMode
	 *            - "flash all" or "flash os"; the total work is the mode's
	 *            sub task count plus one step for connecting the stream
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 */
	private void printMsgWithProgress(Shell shell, final Process proc, final MessageConsoleStream out,
			final FlashMode flashMode) throws InvocationTargetException, InterruptedException {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// one extra step for connecting the stream
				monitor.beginTask(Messages.Flash_progress_taskname, flashMode.getSubTaskNum() + TASK_OFFSET);
				InputStream errs = proc.getErrorStream();
				InputStreamReader isr = new InputStreamReader(errs);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				new Thread(new ConsolePrinter(proc.getInputStream())).start();
				try {
					// connect subtasks
					monitor.worked(NUM_ONE);
					// Reads until the process closes its error stream; only stderr drives progress
					// and the console. Standard output goes to a ConsolePrinter.
					while ((line = br.readLine()) != null) {
						monitor.subTask(line);
						// advance partial progress bar here
						if (line.toLowerCase().indexOf(FLAG_DOWNLOADED) >= 0) {
							monitor.worked(NUM_ONE);
						}
						// print to Console
						out.println(getDateWrapped(line));
					}
					out.println(proc.waitFor() == 0 ? Messages.Flash_done : Messages.Flash_failed);

				} catch (IOException e) {
					Logger.logException(e);
					e.printStackTrace();
				} finally {
					try {
						if (br != null) {
							br.close();
						}
						// The stream is closed after each run, so every flash gets a new one from
						// prepareConsole.
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						Logger.logException(e);
						e.printStackTrace();
					}
					monitor.done();
				}
			}
		};
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		// With fork=true the reader runs off the UI thread, and cancelable=false offers no cancel.
		// run returns only after the runnable ends.
		dialog.run(true, false, runnable);
		dialog.close();
	}

	private String getDateWrapped(String line) {
		// Prefixes each line with a millisecond timestamp in square brackets, with no separating
		// space.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(formater.format(Calendar.getInstance().getTime())).append("]").append(line);
		return sb.toString();
	}

	/**
	 * Joint a command fragment for the bl1, bl2, sssfw and wlanfw
	 * flash process.
	 * <p/>
	 * 
	 * @param operName
	 *            - function type like: bl1, bl2, sssfw or wlanfw
	 * @param path
	 *            - dir name that holds the binary files, the binary name is
	 *            appended to it directly
	 * @param binName
	 *            - correspond binary name which specific function type
	 * @return command string
	 */

	private String binCmdJointer(String operName, String path, String binName) {
		// replace OS disparity
		String formatPath = path.replace(SLASH_OLD, SLASH_NEW).replaceAll("\\s+", SPACE_NEW);
		// For operName bl1 and path C:\my boot\ the result is "flash_write bl1 C:/my\
		// boot/bl1.bin", with the quotes kept as literal characters of the argument.
		StringBuilder sb = new StringBuilder();
		sb.append(SYM_QUOTES);
		sb.append(FLASH_WRITE_OPERATION);
		sb.append(" ").append(operName);
		sb.append(" ").append(formatPath).append(binName).append(BIN_SUFFIX);
		sb.append(SYM_QUOTES);
		return sb.toString();
	}

	private String getOSBinCmd() {
		String headBinWithPath = DebugUtil.getHeadBinWithPath(project);
		// Same normalising as binCmdJointer. The head bin path already names the file, so no
		// suffix is added, and the target is os.
		String formatPath = headBinWithPath.replace(SLASH_OLD, SLASH_NEW).replaceAll("\\s+", SPACE_NEW);
		StringBuilder osBinSB = new StringBuilder();
		osBinSB.append(SYM_QUOTES);
		osBinSB.append(FLASH_WRITE_OPERATION);
		osBinSB.append(" ").append(STR_os).append(" ").append(formatPath);
		osBinSB.append(SYM_QUOTES);
		return osBinSB.toString();
	}

	private void printMsg2Console(Process proc, Shell shell) {
		ConsolePrinter stdInPrinter = new ConsolePrinter(proc.getInputStream());
		ConsolePrinter errorPrinter = new ConsolePrinter(proc.getErrorStream());
		new Thread(stdInPrinter).start();
		new Thread(errorPrinter).start();
	}

	@SuppressWarnings("unused")
	private void setConsoleVisible(MessageConsole myconsole) {
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IConsoleView view = (IConsoleView) page.showView("org.eclipse.ui.console.ConsoleView");
			view.display(myconsole);
		} catch (PartInitException e) {
			Logger.logException(e);
			e.printStackTrace();
		}
	}
}
