package com.garviren.tencentimpro;

/**
 * The IM conversions of RYCallingModule: those of RYIMDataModel, under this module's name.
 */
public class RYCallingModuleDataModel extends RYIMDataModel {

    /**
     * This instance is separate from RYIMDataModel.getInstance(); its conversions are the same.
     */
    private static RYCallingModuleDataModel instance;

    public static RYCallingModuleDataModel getInstance() {
        if (instance == null) {
            instance = new RYCallingModuleDataModel();
        }
        return instance;
    }
}
