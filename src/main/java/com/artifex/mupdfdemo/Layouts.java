/*
 * Binds six names to distinct int compile-time constants, which javac inlines wherever they are
 * read.
 */
package com.artifex.mupdfdemo;

public final class Layouts
{
	public static final int	buttons	= 2131492920;
	public static final int	main	= 2131492953;
	public static final int	outline_entry	= 2131493008;
	public static final int	picker_entry	= 2131493011;
	public static final int	print_dialog	= 2131493012;
	public static final int	textentry	= 2131493059;
}
