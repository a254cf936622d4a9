// Stand-in for photoedit's cn.jarlen.photoedit.scrawl.DrawAttribute: the kinds of painter ScrawlTools makes.
package cn.jarlen.photoedit.scrawl;

public class DrawAttribute {

    public enum DrawStatus {
        /** A pen that stamps the brush image, tinted, along the stroke. */
        PEN_WATER
    }
}
