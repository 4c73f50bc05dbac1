package com.pelnenix.bearing.client.model;

/**
 * A setting that is either the user's own or comes with the data.
 */
public interface IUserSettingable {
    boolean getIsUserSetting();
}
