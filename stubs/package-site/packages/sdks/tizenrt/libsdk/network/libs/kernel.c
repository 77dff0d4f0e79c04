/*
 * Stand-in for the TizenRT kernel of this pre-build configuration (libkernel.a): the one of configuration minimal,
 * built the same way from this file.
 */
#include "../../minimal/libs/kernel.c"
