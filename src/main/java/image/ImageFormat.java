/*
 * Lists the formats a barcode writer accepts; PNG is the only one so far.
 */
package image;

/**
 * Image formats a generated barcode can be written in.
 */
public enum ImageFormat {
    PNG
}
