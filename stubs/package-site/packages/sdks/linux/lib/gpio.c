/*
 * Stand-in for the GPIO library of the sample Linux SDK (libgpio.a): pin values kept in memory. Built with:
 *   arm-linux-gnueabihf-gcc -O2 -c gpio.c && arm-linux-gnueabihf-ar rcs libgpio.a gpio.o
 */
static int pins[64];

int gpio_read(int pin)
{
	return pin >= 0 && pin < 64 ? pins[pin] : -1;
}

int gpio_write(int pin, int value)
{
	if (pin < 0 || pin >= 64) {
		return -1;
	}
	pins[pin] = value;
	return 0;
}
