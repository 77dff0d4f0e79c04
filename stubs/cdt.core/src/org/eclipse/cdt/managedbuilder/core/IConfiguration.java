/* Stand-in for CDT: a build configuration (e.g. Debug, Release). */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration extends IBuildObject {
	IToolChain getToolChain();

	String getArtifactName();

	String getArtifactExtension();

	String getPrebuildStep();

	void setPrebuildStep(String step);

	String getPostbuildStep();

	void setPostbuildStep(String step);
}
