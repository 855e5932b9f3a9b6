/*
 * A replacement for the printer maker's label command SDK, which no registry serves: only the FOOT that
 * ESCPrint hands to EscCommand.addGeneratePlus.
 */
package com.gprinter.command;

public class LabelCommand {

    // F2 is pin 2, ESC p's m 0.
    public enum FOOT { F2 }
}
