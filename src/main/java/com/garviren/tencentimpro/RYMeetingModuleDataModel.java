package com.garviren.tencentimpro;

/**
 * The IM conversions of RYMeetingModule: those of RYIMDataModel, under this module's name.
 */
public class RYMeetingModuleDataModel extends RYIMDataModel {

    private static RYMeetingModuleDataModel instance;

    public static RYMeetingModuleDataModel getInstance() {
        if (instance == null) {
            instance = new RYMeetingModuleDataModel();
        }
        return instance;
    }
}
