/*
 * Stand-in for the TizenRT kernel of this pre-build configuration (libkernel.a): the entry point __start, which
 * calls the application's main, and the printf that the examples call, writing the format's text into a console
 * buffer. Built with:
 *   arm-none-eabi-gcc -mcpu=cortex-r4 -mfpu=vfpv3 -Os -ffunction-sections -fdata-sections -fno-builtin -c kernel.c
 *   arm-none-eabi-ar rcs libkernel.a kernel.o
 */
int main(int argc, char *argv[]);

char console[256];
static unsigned int console_length;

int printf(const char *format, ...)
{
	int n = 0;
	while (format[n] != '\0') {
		console[console_length++ % sizeof(console)] = format[n++];
	}
	return n;
}

void __start(void)
{
	main(0, 0);
	for (;;) {
	}
}
