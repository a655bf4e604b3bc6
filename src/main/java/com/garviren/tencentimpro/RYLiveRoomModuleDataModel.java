package com.garviren.tencentimpro;

/**
 * The IM conversions of RYLiveRoomModule: those of RYIMDataModel, under this module's name.
 */
public class RYLiveRoomModuleDataModel extends RYIMDataModel {

    private static RYLiveRoomModuleDataModel instance;

    public static RYLiveRoomModuleDataModel getInstance() {
        if (instance == null) {
            instance = new RYLiveRoomModuleDataModel();
        }
        return instance;
    }
}
