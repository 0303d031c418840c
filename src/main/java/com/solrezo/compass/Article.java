/*
 * Plain data holder that Gson fills from the articles JSON and that is passed between screens as a
 * JSON string.
 */
package com.solrezo.compass;

import java.util.List;

public class Article {
    public int id;
    public String title;
    public String author;
    public String date;
    public String category;
    public String url;
    public String featured_image;
    public List<Paragraph> paragraphs;
}
