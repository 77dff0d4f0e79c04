/* Configuration "minimal" of the sample TizenRT SDK */
#define CONFIG_USER_ENTRYPOINT main
