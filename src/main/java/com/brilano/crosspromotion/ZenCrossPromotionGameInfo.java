package com.brilano.crosspromotion;

/**
 * One promoted game, built by native code: its id for the native callbacks, texts, image and icon
 * URLs and the store link.
 */
public class ZenCrossPromotionGameInfo {
    private final int m_id;
    private final String m_name;
    private final String m_description;
    private final String m_image;
    private final String m_imageLandscape;
    private final String m_link;
    private final String m_icon;

    public ZenCrossPromotionGameInfo(int id, String name, String description, String image, String imageLandscape, String link, String icon) {
        m_id = id;
        m_name = name;
        m_description = description;
        m_image = image;
        m_imageLandscape = imageLandscape;
        m_link = link;
        m_icon = icon;
    }

    public int getId() { return m_id; }
    public String getName() { return m_name; }
    public String getDescription() { return m_description; }
    public String getImage() { return m_image; }
    public String getImageLandscape() { return m_imageLandscape; }
    public String getLink() { return m_link; }
    public String getIcon() { return m_icon; }
}
