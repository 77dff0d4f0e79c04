MEMORY
{
	flash (rx)  : ORIGIN = 0x04000000, LENGTH = 1M
	sram  (rwx) : ORIGIN = 0x02020000, LENGTH = 512K
}

SECTIONS
{
	.text : { *(.text*) *(.rodata*) } > flash
	.data : { *(.data*) } > sram AT > flash
	.bss  : { *(.bss*) *(COMMON) } > sram
}
