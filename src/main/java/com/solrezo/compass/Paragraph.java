/*
 * Plain holder pairing a text string with an image string.
 */
package com.solrezo.compass;

public class Paragraph {
    public String text;
    public String image;
}
