#include <stdio.h>
#include <gpio.h>

int main(void)
{
	printf("Hello, World! GPIO 0 is %d\n", gpio_read(0));
	return 0;
}
