package com.pelvolix.visioncheck.imageProcessing;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC1;
import static org.bytedeco.opencv.global.opencv_core.CV_8UC3;
import static org.junit.Assert.assertEquals;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {

    private static void assertPixel(Mat image, int row, int col, int... channels) {
        UByteIndexer indexer = image.createIndexer();
        for (int k = 0; k < channels.length; k++) {
            assertEquals("row " + row + " col " + col + " channel " + k, channels[k], indexer.get(row, col, k));
        }
    }

    @Test
    public void contrastAndBrightnessChangeEveryChannelSaturated() {
        // A continuous colour image: 10 would wrap below 0, 200 past 255.
        Mat image = new Mat(2, 3, CV_8UC3, new Scalar(10, 100, 200, 0));
        assertEquals(0, ImageProcessing.getsInstance().changeContrastAndBrightness(image, 1.5f, -20));
        assertPixel(image, 0, 0, 0, 130, 255);
        assertPixel(image, 1, 2, 0, 130, 255);

        // A region of a larger image, which is not continuous: only the region changes.
        Mat larger = new Mat(4, 6, CV_8UC3, new Scalar(100, 100, 100, 0));
        ImageProcessing.getsInstance().changeContrastAndBrightness(larger.apply(new Rect(1, 1, 3, 2)), 1.5f, -20);
        assertPixel(larger, 1, 1, 130, 130, 130);
        assertPixel(larger, 2, 3, 130, 130, 130);
        assertPixel(larger, 2, 4, 100, 100, 100);
        assertPixel(larger, 0, 1, 100, 100, 100);
    }

    @Test
    public void findFrameFindsTheThreeTsAndLeavesTheirPixels() {
        // The frame region: three bright patches (230) with a dark stem each, centred at x 80, 180
        // and 280, over the eyes at x 110..149 and 210..249; the edge image marks the middle
        // patch's outline and its stem's sides.
        Mat larger = new Mat(120, 400, CV_8UC1, Scalar.all(0));
        Mat frame = larger.apply(new Rect(0, 0, 360, 100));
        Mat edges = new Mat(100, 360, CV_8UC1, Scalar.all(0));
        for (int centre : new int[]{80, 180, 280}) {
            frame.apply(new Rect(centre - 25, 16, 51, 20)).put(Scalar.all(230));
            frame.apply(new Rect(centre - 1, 20, 3, 16)).put(Scalar.all(0));
        }
        edges.apply(new Rect(155, 15, 51, 1)).put(Scalar.all(255));
        edges.apply(new Rect(155, 36, 51, 1)).put(Scalar.all(255));
        edges.apply(new Rect(178, 20, 1, 16)).put(Scalar.all(255));
        edges.apply(new Rect(182, 20, 1, 16)).put(Scalar.all(255));

        ImageProcessing.frameData data = ImageProcessing.getsInstance().findFrame(edges, frame, 220,
                new Rect(110, 40, 40, 30), new Rect(210, 40, 40, 30));

        assertEquals(180, data.frameCenter.x());
        assertEquals(27, data.frameCenter.y());
        assertEquals(80, data.frameLeftT.x());
        assertEquals(27, data.frameLeftT.y());
        assertEquals(280, data.frameRightT.x());
        assertEquals(27, data.frameRightT.y());
        // Inside the T's and their matches, off the outlines drawn there, the pixels are as they were.
        assertPixel(frame, 25, 172, 230);
        assertPixel(frame, 25, 72, 230);
        assertPixel(frame, 25, 272, 230);
    }
}
