// Stand-in for the Weex host's BasicComponentData: what the page hands a component it creates.
// The plugin's components only pass it on.
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
