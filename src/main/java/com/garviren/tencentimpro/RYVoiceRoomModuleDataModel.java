package com.garviren.tencentimpro;

/**
 * The IM conversions of RYVoiceRoomModule: those of RYIMDataModel, under this module's name.
 */
public class RYVoiceRoomModuleDataModel extends RYIMDataModel {

    private static RYVoiceRoomModuleDataModel instance;

    /**
     * Created on first call and shared afterwards.
     */
    public static RYVoiceRoomModuleDataModel getInstance() {
        if (instance == null) {
            instance = new RYVoiceRoomModuleDataModel();
        }
        return instance;
    }
}
