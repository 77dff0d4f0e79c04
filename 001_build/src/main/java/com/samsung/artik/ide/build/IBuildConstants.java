/*
 * Holds shared string constants for the build code. They cover macro names and their ${...}
 * reference forms, the IDs of the tool chain options that hold the selected ARTIK SDK and
 * toolchain, and the GNU CDT option IDs for compiler and linker settings. BuildUtils implements
 * this interface so it can use the constants without qualification.
 */
package com.samsung.artik.ide.build;

public interface IBuildConstants {

    public static final String SDK_BASE_MACRO_NAME           = "ARTIK_SDK_BASE";
    /**
     * Built from the name so the two stay in step; it expands to ${ARTIK_SDK_BASE}.
     */
    public static final String SDK_BASE_MACRO_VARIABLE       = "${" + SDK_BASE_MACRO_NAME + "}";
    
    /**
     * Reference to the project name macro, written in the same ${...} form as the macros above.
     */
    public static final String ProjName       = "${ProjName}";

    public static final String TOOLCHAIN_BASE_MACRO_NAME     = "ARTIK_TOOLCHAIN_BASE";
    public static final String TOOLCHAIN_BASE_MACRO_VARIABLE = "${" + TOOLCHAIN_BASE_MACRO_NAME + "}";

    /**
     * The values of these two options are the ID strings that BuildUtils resolves through the SDK
     * and toolchain managers. An empty toolchain ID counts as not set.
     */
    public static final String SDK_OPTION_ID                 = "com.samsung.artik.ide.build.toolchain.settings.sdkID";
    public static final String TOOLCHAIN_OPTION_ID           = "com.samsung.artik.ide.build.toolchain.settings.toolchainID";

    public static final String C_LINKER_LIBS_OPTION_ID       = "gnu.c.link.option.libs";
    public static final String C_LINKER_LIB_PATHS_OPTION_ID  = "gnu.c.link.option.paths";
    /**
     * The C linker flags ID ends in ldflags while the C++ one ends in flags, so each must be used
     * with its own tool.
     */
    public static final String C_LINKER_MISC_FLAGS_OPTION_ID = "gnu.c.link.option.ldflags";

    public static final String CPP_LINKER_LIBS_OPTION_ID       = "gnu.cpp.link.option.libs";
    public static final String CPP_LINKER_LIB_PATHS_OPTION_ID  = "gnu.cpp.link.option.paths";
    public static final String CPP_LINKER_MISC_FLAGS_OPTION_ID = "gnu.cpp.link.option.flags";

    public static final String C_COMPILER_INCLUDE_PATHS_OPTION_ID = "gnu.c.compiler.option.include.paths";
    public static final String C_COMPILER_MISC_FLAGS_OPTION_ID    = "gnu.c.compiler.option.misc.other";

    public static final String CPP_COMPILER_INCLUDE_PATHS_OPTION_ID = "gnu.cpp.compiler.option.include.paths";
    public static final String CPP_COMPILER_MISC_FLAGS_OPTION_ID    = "gnu.cpp.compiler.option.other.other";

}
