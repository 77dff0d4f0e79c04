#include <tinyara/config.h>

int main(int argc, char *argv[])
{
	return 0;
}
