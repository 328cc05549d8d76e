/*
 * Stand-in for the picturelib image picker's source choice: take a photo or pick from the gallery.
 */
package net.soulwolf.image.picturelib;

public enum PictureFrom {
    CAMERA, GALLERY
}
