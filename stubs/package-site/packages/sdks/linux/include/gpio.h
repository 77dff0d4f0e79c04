/* GPIO access of the sample Linux SDK */
int gpio_read(int pin);
int gpio_write(int pin, int value);
