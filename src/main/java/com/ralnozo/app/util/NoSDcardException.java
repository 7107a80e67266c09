package com.ralnozo.app.util;

/**
 * Checked exception with a fixed message, for when no SD card is detected.
 */
public class NoSDcardException  extends  Exception{

    public NoSDcardException(){

        super("No detect SDCard");
    }

}
