package com.valravik.android.inapp.dto;

/**
 * One in-app message as InAppClient.fetchMessages reads it.
 */
public class Message {
    public String title;
    public String body;
    public String templateId;
    /**
     * The template's colours, image URL and buttons.
     */
    public TemplateData templateData;
    public Metadata metadata;
}
