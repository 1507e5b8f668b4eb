/*
 * One button of an in-app message template: its title, action and colors.
 */
package com.valravik.android.inapp.dto;

public class Button {
    public String title;
    public String action;
    public String backgroundColor;
    public String titleColor;
}
