package com.melnevel.registrar.javafx.controller;

/**
 * A tile of the main page: its name, its icon literal, its style class and what a click runs.
 */
public class MainAction {

    private String actionName;
    private String iconId;
    private String cssClass;
    Runnable actionCallBack;

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public void setActionCallBack(Runnable actionCallBack) {
        this.actionCallBack = actionCallBack;
    }
}
