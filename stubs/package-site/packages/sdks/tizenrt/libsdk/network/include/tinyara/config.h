/* Configuration "network" of the sample TizenRT SDK */
#define CONFIG_USER_ENTRYPOINT main
#define CONFIG_NET 1
