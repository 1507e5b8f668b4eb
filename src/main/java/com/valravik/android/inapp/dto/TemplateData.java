/*
 * The colors, image URL and buttons that style an in-app message's template.
 */
package com.valravik.android.inapp.dto;

import java.util.ArrayList;

public class TemplateData {
    public String titleColor;
    public String msgColor;
    public String canvasBackgroundColor;
    public String imageUrl;
    public ArrayList<Button> buttons;
}
