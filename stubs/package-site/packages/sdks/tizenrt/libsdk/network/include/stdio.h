/* Standard output of the sample TizenRT SDK's kernel */
int printf(const char *format, ...);
