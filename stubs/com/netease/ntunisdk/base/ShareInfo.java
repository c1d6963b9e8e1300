/*
 * Stand-in for the game's channel SDK (com.netease.ntunisdk.base), which no package registry
 * serves and which is not rebuilt: one share's fields, as Social sets them.
 */
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

public class ShareInfo {

    private int shareChannel;
    private String type;
    private String title;
    private String text;
    private String desc;
    private boolean showShareDialog;
    private Bitmap shareBitmap;
    private Bitmap shareThumb;
    private String image;
    private String link;
    private String videoUrl;
    private String templateId;
    private List<String> toUserList;
    private Map<String, String> textMsg;
    private Map<String, String> subTextMsg;
    private Map<String, String> altTextMsg;
    private Map<String, String> linkTextMsg;
    private Map<String, String> aLinkParams;
    private Map<String, String> iLinkParams;

    public int getShareChannel() { return shareChannel; }
    public void setShareChannel(int shareChannel) { this.shareChannel = shareChannel; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void setDesc(String desc) { this.desc = desc; }
    public boolean isShowShareDialog() { return showShareDialog; }
    public void setShowShareDialog(boolean showShareDialog) { this.showShareDialog = showShareDialog; }
    public Bitmap getShareBitmap() { return shareBitmap; }
    public void setShareBitmap(Bitmap shareBitmap) { this.shareBitmap = shareBitmap; }
    public Bitmap getShareThumb() { return shareThumb; }
    public void setShareThumb(Bitmap shareThumb) { this.shareThumb = shareThumb; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public List<String> getToUserList() { return toUserList; }
    public void setToUserList(List<String> toUserList) { this.toUserList = toUserList; }
    public void setTextMsg(Map<String, String> textMsg) { this.textMsg = textMsg; }
    public void setSubTextMsg(Map<String, String> subTextMsg) { this.subTextMsg = subTextMsg; }
    public void setAltTextMsg(Map<String, String> altTextMsg) { this.altTextMsg = altTextMsg; }
    public void setLinkTextMsg(Map<String, String> linkTextMsg) { this.linkTextMsg = linkTextMsg; }
    public void setALinkParams(Map<String, String> aLinkParams) { this.aLinkParams = aLinkParams; }
    public void setILinkParams(Map<String, String> iLinkParams) { this.iLinkParams = iLinkParams; }
}
