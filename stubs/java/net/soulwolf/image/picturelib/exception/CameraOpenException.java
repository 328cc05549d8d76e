/*
 * Stand-in for the picturelib image picker's error: no camera app could be opened.
 */
package net.soulwolf.image.picturelib.exception;

public class CameraOpenException extends Exception {
    public CameraOpenException() {
        super("no camera activity");
    }
}
