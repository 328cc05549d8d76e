/*
 * Stand-in for the picturelib image picker's result listener: the picked pictures' file paths,
 * or the error that stopped the pick.
 */
package net.soulwolf.image.picturelib.listener;

import java.util.List;

public interface OnPicturePickListener {
    void onSuccess(List<String> paths);

    void onError(Exception e);
}
