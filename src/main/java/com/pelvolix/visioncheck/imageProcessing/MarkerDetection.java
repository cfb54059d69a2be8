/*
 * Finds a face, its eyes and pupils, and points on a spectacle frame in a camera image, and keeps
 * the results in the fields of a shared singleton. loadModel must run first: it copies two Haar
 * cascade models from the app assets into a file and builds the classifiers that detectFaces and
 * detectEyes use. detectFaces turns the image into blurred grayscale, picks a face box, finds or
 * guesses eye boxes and pairs them through PupilDetection. It then calls markerDetection, which
 * refines the pupil centres and hands an edge map of a band around the eyes to
 * ImageProcessing.findFrame. The getters read the values from the most recent detectFaces call,
 * and getDebugimage renders its processed image.
 */
package com.pelvolix.visioncheck.imageProcessing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Point2f;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.RectVector;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;

import static org.bytedeco.opencv.global.opencv_core.BORDER_REFLECT_101;
import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvCreateImage;
import static org.bytedeco.opencv.global.opencv_core.cvGetSize;
import static org.bytedeco.opencv.global.opencv_core.cvIplImage;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2GRAY;
import static org.bytedeco.opencv.global.opencv_imgproc.Canny;
import static org.bytedeco.opencv.global.opencv_imgproc.GaussianBlur;
import static org.bytedeco.opencv.global.opencv_imgproc.MORPH_RECT;
import static org.bytedeco.opencv.global.opencv_imgproc.THRESH_OTSU;
import static org.bytedeco.opencv.global.opencv_imgproc.circle;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.cvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.dilate;
import static org.bytedeco.opencv.global.opencv_imgproc.equalizeHist;
import static org.bytedeco.opencv.global.opencv_imgproc.getStructuringElement;
import static org.bytedeco.opencv.global.opencv_imgproc.rectangle;
import static org.bytedeco.opencv.global.opencv_imgproc.threshold;

public class MarkerDetection {

    /**
     * Created lazily by getsInstance and shared by every caller, so loaded classifiers and
     * detection results persist across calls.
     */
    private static MarkerDetection sInstance;
    /**
     * Built by loadModel from the asset models; detectFaces and detectEyes call them directly, so
     * loadModel must have succeeded before detection runs.
     */
    private CascadeClassifier faceCascade;
    private CascadeClassifier eyeCascade;
    private CascadeClassifier TCascade;

    /**
     * When true, markerDetection draws the frame candidate points, the frame box and the three
     * frame points onto its output, which becomes the debug image.
     */
    boolean isDebug = false;
    /**
     * Output of the last detectFaces call: the marked-up processed image when a face is found, or
     * the blurred grayscale input when none is.
     */
    private Mat debugimage;
    /**
     * Eye box pairs in full-image coordinates from PupilDetection.findPupilrects; markerDetection
     * uses only the first pair, reading first as the left eye and second as the right.
     */
    private List<Pair<Rect, Rect>> eyesPairs = new ArrayList<>();

    private static String faceModel = "haarcascade_frontalface_default.xml";
    private static String eyeModel = "haarcascade_eye_tree_eyeglasses.xml";

    private Rect faceRect;
    /**
     * Band around the eyes, relative to faceRect; when markerDetection sets it, x is 0 and width
     * equals the face width.
     */
    private Rect frameRect = new Rect();
    private Rect righteyeRect;
    private Rect lefteyeRect;

    /**
     * Pupil and frame points in full-image coordinates, where (0,0) means nothing was found.
     */
    private Point righteyePoint = new Point();
    private Point lefteyePoint = new Point();
    private Point frameRight = new Point();
    private Point frameLeft = new Point();
    private Point frameMiddle = new Point();

    /**
     * Status codes; detectFaces itself returns 0 or IMAGE_PROCESSING_ERROR_NO_FACE.
     */
    public static final int IMAGE_PROCESSING_ERROR_NO_FACE = -1;
    public static final int IMAGE_PROCESSING_ERROR_NO_EYES = -2;
    public static final int IMAGE_PROCESSING_ERROR_NO_FRAME = -3;

    public static MarkerDetection getsInstance() {
        if (sInstance == null) {
            sInstance = new MarkerDetection();
        }
        return sInstance;
    }

    /**
     * Each classifier is loaded only while its field is null, so repeat calls skip loaded models
     * and a failed load is retried on the next call.
     */
    public void loadModel(Activity activity) {

        if (faceCascade == null) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            File classifierFile;
            try {
                // CascadeClassifier reads from a file path, so the asset is streamed in 2048-byte
                // chunks into a file in the app's files directory. The inner finally closes the
                // output before the classifier is built, so the file is complete on disk.
                // Exceptions are swallowed: if the file cannot be opened, faceCascade stays null,
                // while a failure during the copy still builds a classifier from whatever bytes
                // were written.
                classifierFile = new File(activity.getFilesDir(), "das");
                outputStream = new FileOutputStream(classifierFile);
                try {
                    byte[] buffer = new byte[2048];
                    inputStream = activity.getAssets().open(faceModel);
                    int size;
                    while ((size = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, size);
                    }
                    outputStream.flush();
                } catch (Exception e) {
                } finally {
                    outputStream.close();
                }
                faceCascade = new CascadeClassifier(classifierFile.getPath());
            } catch (Exception e) {
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                }
            }
        }

        // Uses the same file name as the face model and overwrites it. The face classifier has
        // already been built from that file above, so these two blocks must keep this order.
        if (eyeCascade == null) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // Read the file from assets
                File classifierFile = new File(activity.getFilesDir(), "das");
                outputStream = new FileOutputStream(classifierFile);
                try {
                    byte[] buffer = new byte[2048];
                    inputStream = activity.getAssets().open(eyeModel);
                    int size;
                    while ((size = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, size);
                    }
                    outputStream.flush();
                } catch (Exception e) {
                } finally {
                    outputStream.close();
                }
                eyeCascade = new CascadeClassifier(classifierFile.getPath());
            } catch (Exception e) {
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Returns 0 once a face is found, whether or not real eyes were detected, and
     * IMAGE_PROCESSING_ERROR_NO_FACE otherwise; in both cases debugimage is replaced.
     */
    public int detectFaces(Mat image) {
        RectVector faces = new RectVector();

        Mat grayImage = prepare(image);
        // Faces smaller than a third of the image in each dimension are ignored; a 640x480 frame
        // needs a face of at least 213x160.
        Size minSize = new Size(image.size().width() / 3, image.size().height() / 3);

        // New objects are created instead of zeroing the old ones, so a Point or Rect a caller
        // got from a getter keeps the previous result. A photo with no face leaves them empty.
        righteyePoint = new Point();
        lefteyePoint = new Point();
        frameRight = new Point();
        frameLeft = new Point();
        frameMiddle = new Point();
        frameRect = new Rect();

        long start = System.currentTimeMillis();
        faceCascade.detectMultiScale(
                grayImage,            //输入图像
                faces,                //得到人脸
                1.2,              //尺度因子（每次缩小图像的比例）
                2,                  //可以作为候选目标的相邻矩形的最小数目（默认为3）
                2,                 //标识（核心是基于Haar特征的级联分类器）
                minSize,     //指定寻找人脸的最小区域
                null
        );

        if (faces.size() > 0) {
            Log.d("detectFaces", "found in " + (System.currentTimeMillis() - start));
            long facesEndTime = System.currentTimeMillis(); // 检测结束时间
            // The first detection is the fallback; another one replaces it only if it is larger
            // and passes the shape test.
            faceRect = new Rect(faces.get(0));

            for (int i = 0; i < faces.size(); i++) {
                Rect face_i = faces.get(i);
                // Both sizes are ints, so the quotient is truncated before widening. A 120x100 box
                // gives 1 and passes, while 90x100 gives 0 and 200x100 gives 2, and both of those
                // are rejected. In effect only boxes whose height is at most the width and whose
                // width is under twice the height qualify.
                double ratio = face_i.width() / face_i.height();
                if (ratio > 0.5 && ratio < 2.0 && face_i.width() * face_i.height() > faceRect.width() * faceRect.height())
                    faceRect = new Rect(face_i);
            }

            // Cleared so that detectEyes starts its left/right sorting fresh from the new
            // detections.
            lefteyeRect = null;
            righteyeRect = null;

            // The eye search runs only inside the face box, so the returned rectangles are
            // relative to the face's top-left corner.
            RectVector eyes = detectEyes(grayImage.apply(faceRect));

            Log.d("detecteyes", "found in " + (System.currentTimeMillis() - facesEndTime));

            List<Rect> eyesRects = new ArrayList<>();
            //we found eyes
            for (int i = 0; i < eyes.size(); i++) {
                // Shifts each eye box by the face origin into full-image coordinates, the
                // coordinates markerDetection uses to crop the image.
                eyesRects.add(new Rect(faceRect.x() + eyes.get(i).x(), faceRect.y() + eyes.get(i).y(), eyes.get(i).width(), eyes.get(i).height()));
            }
            eyesPairs = PupilDetection.findPupilrects(eyesRects, faceRect);


            boolean isGuess = false;
            // When no pair is found, two boxes, each a quarter of the face size, are placed 18% in
            // from the left and right edges and 28% down. A 200x200 face at (100,50) gives a left
            // box at (136,106) and a right box at (214,106), both 50x50.
            if(eyesPairs.size()<1){
                eyesRects.clear();
                Log.i("","Eyes not found. We are guessing the result!");
                Rect leftGuess= new Rect();
                Rect rightGuess= new Rect();
                leftGuess.x((int)(faceRect.x()+faceRect.width()*0.18));
                leftGuess.y((int)(faceRect.y()+faceRect.height()*0.28));
                leftGuess.width((int)(faceRect.width()*0.25));
                leftGuess.height((int)(faceRect.height()*0.25));
                eyesRects.add(leftGuess);
                // The right box's width is set first because its x is computed from it, mirroring
                // the left box's margin from the opposite edge.
                rightGuess.width((int)(faceRect.width()*0.25));
                rightGuess.height((int)(faceRect.height()*0.25));
                rightGuess.x((int)(faceRect.x()+faceRect.width()-faceRect.width()*0.18-rightGuess.width()));
                rightGuess.y((int)(faceRect.y()+faceRect.height()*0.28));
                eyesRects.add(rightGuess);
                Log.d("","left eye :"+eyesRects.get(0).width()+"*"+eyesRects.get(0).height()+"right eye :"+eyesRects.get(1).width()+"*"+eyesRects.get(1).height());
                eyesPairs = PupilDetection.findPupilrects(eyesRects, faceRect);
                isGuess = true;

            }

            Log.d("","left eye @"+eyesRects.get(0).x()+","+eyesRects.get(0).y()+"right eye @"+eyesRects.get(1).x()+","+eyesRects.get(1).y());


            // Pupil and frame detection run on the same blurred grayscale image the cascades used,
            // and the returned processed copy becomes the debug image.
            debugimage = markerDetection(grayImage, isGuess);

            return 0;
        } else {
            debugimage = grayImage;
            Log.d("detectFaces", "no face");
            return IMAGE_PROCESSING_ERROR_NO_FACE;
        }

    }

    /**
     * Builds a new Bitmap from the stored image on every call; returns null until detectFaces has
     * run.
     */
    public Bitmap getDebugimage() {
        if(debugimage==null) return null;
        return iplImageToBitmap(cvIplImage(debugimage));
    }

    public Rect getFaceRect() {
        return faceRect;
    }

    public Rect getFrameRect() {
        return frameRect;
    }

    public Rect getRighteyeRect() {
        return righteyeRect;
    }

    public Rect getLefteyeRect() {
        return lefteyeRect;
    }

    public Point getRighteyePoint() {
        return righteyePoint;
    }

    public Point getLefteyePoint() {
        return lefteyePoint;
    }

    public Point getFrameRight() {
        return frameRight;
    }

    public Point getFrameLeft() {
        return frameLeft;
    }

    public Point getFrameMiddle() {
        return frameMiddle;
    }

    /**
     * Relies on faceRect already being set, since it logs the face position. The eye cascade needs
     * 5 overlapping hits per candidate and a minimum size of one eighth of the face crop, so a
     * 200x200 face needs eyes of at least 25x25.
     */
    public RectVector detectEyes(Mat faceMat) {
        RectVector eyes = new RectVector();
        Log.d("", "face pos =" + faceRect.x() + "*" + faceRect.y());
        Log.d("", "face size =" + faceMat.size().width() + "*" + faceMat.size().height());
        Size minSize = new Size(faceMat.size().width() / 8, faceMat.size().height() / 8);
        eyeCascade.detectMultiScale(faceMat, eyes, 1.2, 5, 2, minSize, null);

        if (eyes.size() > 0) {
            for (int i = 0; i < eyes.size(); i++) {
                Rect eye_i = eyes.get(i);
                Log.d("", "eye size =" + eye_i.size().width() + "*" + eye_i.size().height());
                Log.d("", "eye pos =" + eye_i.x() + "*" + eye_i.y());
                // Sorts detections into left and right by x, in face-local coordinates. The first
                // becomes left. A later one that starts past the left box's right edge becomes
                // right; otherwise the current left moves to right and the new one becomes left.
                // With more than two detections, the last assignments win.
                if (lefteyeRect == null) {
                    lefteyeRect = new Rect(eye_i);
                } else {
                    if (eye_i.x() > (lefteyeRect.x() + lefteyeRect.width())) {
                        righteyeRect = new Rect(eye_i);
                    } else {
                        righteyeRect = lefteyeRect;
                        lefteyeRect = new Rect(eye_i);
                    }
                }
            }
        }

        return eyes;
    }

    /**
     * Returns the detections sorted by ascending x.
     */
    public RectVector detectTs(Mat faceMat) {
        RectVector Ts = new RectVector();
        Size minSize = new Size(10, 10);
        TCascade.detectMultiScale(faceMat, Ts, 1.1, 1, 0, minSize, null);
        if (Ts.size() > 0) {
            //passes swapping neighbours, repeated so that they are ordered by x; get() returns a
            //view into Ts, so the swap works on copies
            for (int pass = 1; pass < Ts.size(); pass++) {
                for (int i = 1; i < Ts.size(); i++) {
                    Rect T_prev = new Rect(Ts.get(i - 1));
                    Rect T_i = new Rect(Ts.get(i));
                    // size()-1 passes of neighbour swaps order any count; boxes at x 30, 20 and 10
                    // become 10, 20 and 30 after two passes.
                    if (T_prev.x() > T_i.x()) {
                        Ts.put(i, T_prev);
                        Ts.put(i - 1, T_i);
                    }
                }
            }
        }
        return Ts;

    }

    /**
     * Returns src itself, not a copy, when the image has fewer than three channels, so callers
     * must not assume a new Mat. Three- or four-channel input is treated as BGR.
     */
    private Mat toGrayScale(Mat src) {
        Mat dst = new Mat();
        if (src.channels() >= 3)
            cvtColor(src, dst, CV_BGR2GRAY);
        else
            return src;
        return dst;
    }

    /**
     * Allocates an 8-bit single-channel image of the same size and converts assuming BGR input.
     */
    private IplImage toGrayScale(IplImage src) {
        IplImage dst = cvCreateImage(cvGetSize(src), IPL_DEPTH_8U, 1);
        cvCvtColor(src, dst, CV_BGR2GRAY);
        return dst;

    }

    /**
     * Grayscale plus a 3x3 Gaussian blur, with sigma derived from the kernel size because both
     * sigmas are 0, to damp pixel noise before the cascades run.
     */
    private Mat prepare(Mat orig) {
        Mat ret = new Mat();

        Mat grayFrame = toGrayScale(orig);

        Size gsize = new Size(3, 3);

        GaussianBlur(grayFrame, ret, gsize, 0, 0, BORDER_REFLECT_101);

        return ret;

    }

    /**
     * ALPHA_8 stores one byte per pixel, so src must be 8-bit single-channel, as the grayscale
     * debug image is.
     */
    public Bitmap iplImageToBitmap(IplImage src) {
        Bitmap dstBitmap = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ALPHA_8);
        dstBitmap.copyPixelsFromBuffer(src.getByteBuffer());
        return dstBitmap;
    }

    /**
     * Four 8-bit channels match the four bytes per pixel of an ARGB_8888 bitmap, whose pixels are
     * copied in raw buffer order.
     */
    public IplImage bitmapToIplImage(Bitmap bmp) {
        IplImage dstIplImage = IplImage.create(bmp.getWidth(), bmp.getHeight(), IPL_DEPTH_8U, 4);
        bmp.copyPixelsToBuffer(dstIplImage.getByteBuffer());
        return dstIplImage;

    }

    /**
     * Reads faceRect and eyesPairs as set by detectFaces, mutates frameRect in place and writes
     * the eye and frame point fields. Returns a brightened copy of image, marked up when isDebug
     * is true.
     */
    public Mat markerDetection(Mat image, boolean isGuess) {

        long start = System.currentTimeMillis();
        Mat processed = new Mat();
        // rtype -1 keeps the input type; scaling by 1.2 saturates at 255, so 200 becomes 240 and
        // 220 becomes 255.
        image.convertTo(processed, -1, 1.2f, 0);

        //face detected;
        if (eyesPairs.size() > 0) {
            // The eye points default to the centres of the first pair's boxes and keep those
            // values if pupil clustering finds nothing.
            lefteyePoint.x(eyesPairs.get(0).first.x()+ eyesPairs.get(0).first.width() / 2);
            lefteyePoint.y(eyesPairs.get(0).first.y()+eyesPairs.get(0).first.height() / 2);
            righteyePoint.x(eyesPairs.get(0).second.x()+eyesPairs.get(0).second.width() / 2);
            righteyePoint.y(eyesPairs.get(0).second.y()+eyesPairs.get(0).second.height() / 2);
            // apply(Rect) returns a view that shares processed's pixels, so the in-place equalize,
            // blur and contrast steps below change processed directly.
            Mat faceMat = processed.apply(faceRect);

            //for detecting pupils
            Mat leftPupil = processed.apply(eyesPairs.get(0).first);
            equalizeHist(leftPupil, leftPupil);
            Mat rightPupil = processed.apply(eyesPairs.get(0).second);
            equalizeHist(rightPupil, rightPupil);
            Log.d("", "pupil detection start!");

            Size gSize = new Size(3, 3);
            GaussianBlur(leftPupil, leftPupil, gSize, 0, 0, BORDER_REFLECT_101);
            List<DBSCAN.Point> leftPointList = PupilDetection.findPupilCenterPoints(leftPupil, 35);
            GaussianBlur(rightPupil,rightPupil, gSize, 0, 0, BORDER_REFLECT_101);
            List<DBSCAN.Point> rightPointList = PupilDetection.findPupilCenterPoints(rightPupil, 35);

            if(leftPointList.size()>0 && rightPointList.size()>0) {
                // Each pupil centre is the integer mean of its point cluster: the sums are int and
                // the division truncates, so points (10,12) and (14,13) give (12,12), relative to
                // the eye crop.
                int x = 0, y = 0;
                for (int i = 0; i < leftPointList.size(); i++) {
                    x += leftPointList.get(i).x;
                    y += leftPointList.get(i).y;
                }

                Point2f pleft = new Point2f(x / leftPointList.size(), y / leftPointList.size());
                Log.d("", "leftPupil @" + pleft.x() + " " + pleft.y());
                x = 0;
                y = 0;
                for (int i = 0; i < rightPointList.size(); i++) {
                    x += rightPointList.get(i).x;
                    y += rightPointList.get(i).y;
                }
                Point2f pright = new Point2f(x / rightPointList.size(), y / rightPointList.size());
                Log.d("", "rightPupil @" + pright.x() + " " + pright.y());

                // The length test is true unless both coordinates are 0, so a pupil found exactly
                // at the crop's corner is treated as no result.
                if (Math.sqrt(pleft.x() * pleft.x() + pleft.y() * pleft.y()) > 0) {
                    lefteyePoint.x(eyesPairs.get(0).first.x() + (int) pleft.x());
                    lefteyePoint.y(eyesPairs.get(0).first.y() + (int) pleft.y());
                }
                if (Math.sqrt(pright.x() * pright.x() + pright.y() * pright.y()) > 0) {
                    righteyePoint.x(eyesPairs.get(0).second.x()+(int) pright.x());
                    righteyePoint.y(eyesPairs.get(0).second.y()+ (int) pright.y());

                }
            }
            Log.d("", "lefteyePoint @" + lefteyePoint.x() + " " + lefteyePoint.y());
            Log.d("", "righteyePoint @" + righteyePoint.x() + " " + righteyePoint.y());

            Log.d("pupils", "found in " + (System.currentTimeMillis() - start));

            long frameROIStartTime = System.currentTimeMillis(); // 动态ROI检测时间
            //get ROI
            frameRect.x(0);

            // The band top is the higher eye's top minus 0.75 of the taller eye's height, made
            // relative to the face top and clamped at 0. The height is 2.5 eye heights, cut at the
            // face bottom. Face y 50 and height 120, with eyes at y 110 and 114 and heights 40 and
            // 44, give y = 110 - 33 - 50 = 27 and a height of 110, trimmed to 93.
            frameRect.y((int)(Math.min(eyesPairs.get(0).first.y(), eyesPairs.get(0).second.y()) - 0.75*Math.max(eyesPairs.get(0).first.height(), eyesPairs.get(0).second.height()) - faceRect.y()));
            if (frameRect.y() < 0) frameRect.y(0);
            frameRect.width(faceRect.width());
            frameRect.height((int)(2.5*Math.max(eyesPairs.get(0).first.height(), eyesPairs.get(0).second.height())));
            if (frameRect.y() + frameRect.height() > faceMat.size().height())
                frameRect.height(faceMat.size().height() - frameRect.y());

            Mat ROI = faceMat.apply(frameRect);

            equalizeHist(ROI, ROI);

            // The edge copy is cloned after equalizing, so Canny sees the equalized band but not
            // the later 1.3 contrast boost.
            Mat canny = ROI.clone();

            Log.d("", "frameRect @"+frameRect.x()+" "+frameRect.y());
            Log.d("", "frameRect size"+frameRect.width()+"*"+frameRect.height());


            Mat binaryImg = new Mat();
            // Canny takes the returned Otsu level as its low threshold and 1.5 times it as its
            // high one, so a level of 100 gives 100 and 150.
            double otsuth = threshold(ROI, binaryImg, 0.0, 255.0, THRESH_OTSU);

            double highThreshold = 1.5 * otsuth;
            double lowThreshold = 0.5 * otsuth;
            Log.d("", "canny threshold" + highThreshold + "," + lowThreshold);

            int tTSize = Math.max(eyesPairs.get(0).first.width(), eyesPairs.get(0).second.width());
            Canny(canny, canny, otsuth, highThreshold, 3, false);
            Log.d("", "canny threshold" + tTSize);

            //increase contrast to get better result
            ROI.convertTo(ROI, -1, 1.3f, 0);

            //dilate
            Mat element = getStructuringElement(MORPH_RECT, new Size(3, 3), new Point(1, 1));
            // A 3x3 dilation thickens each edge by one pixel on every side, so edges one pixel
            // apart merge.
            dilate(canny, canny, element);

            //shift from ROI to current mat
            Point shiftPoint = new Point(faceRect.x()+frameRect.x(), faceRect.y()+frameRect.y());

            //eye rects relative to the ROI
            Rect realLeftRect = new Rect(eyesPairs.get(0).first.x()-shiftPoint.x(), eyesPairs.get(0).first.y()-shiftPoint.y(),eyesPairs.get(0).first.width(),eyesPairs.get(0).first.height());
            Rect realRightRect =new Rect(eyesPairs.get(0).second.x()-shiftPoint.x(), eyesPairs.get(0).second.y()-shiftPoint.y(),eyesPairs.get(0).second.width(),eyesPairs.get(0).second.height());
            Log.d("", "leftEyeRect @" + realLeftRect.x() + " " + realLeftRect.y());
            Log.d("", "leftEyeRect "+realLeftRect.width()+"*"+realLeftRect.height());
            Log.d("", "rightEyeRect @" + realRightRect.x() + " " + realRightRect.y());
            Log.d("", "rightEyeRect "+realRightRect.width()+"*"+realRightRect.height());
            Log.d("frameROI", "found in " + (System.currentTimeMillis() - frameROIStartTime));

            // findFrame's points and box are in band coordinates, and each is shifted by
            // shiftPoint before it is drawn or stored.
            ImageProcessing.frameData frameData = ImageProcessing.getsInstance().findFrame(canny, ROI, 220, realLeftRect,realRightRect);

            if(isDebug) {
                List<android.graphics.Point> tList = new ArrayList<>(frameData.frameCenterPoints.keySet());
                for (int i = 0; i < tList.size(); i++) {
                    android.graphics.Point p = tList.get(i);
                    circle(processed, new Point(shiftPoint.x()+p.x, shiftPoint.y()+p.y), 1, Scalar.all(250));
                }
            }

            // frameCenterRect is moved to image coordinates in place, so frameData no longer holds
            // band coordinates for it.
            frameData.frameCenterRect.x(shiftPoint.x()+frameData.frameCenterRect.x());
            frameData.frameCenterRect.y(shiftPoint.y()+frameData.frameCenterRect.y());

            if (isDebug){
                rectangle(processed, frameData.frameCenterRect, Scalar.all(0)); //frame ROI
                circle(processed, new Point(shiftPoint.x()+frameData.frameCenter.x(), shiftPoint.y()+frameData.frameCenter.y()), 5, Scalar.all(0)); //frame center

                circle(processed, new Point(shiftPoint.x()+frameData.frameLeftT.x(), shiftPoint.y()+frameData.frameLeftT.y()), 5, Scalar.all(0)); //frame left

                circle(processed, new Point(shiftPoint.x()+frameData.frameRightT.x(), shiftPoint.y()+frameData.frameRightT.y()), 5, Scalar.all(0));
            }



            // A (0,0) point from findFrame stays (0,0), the not-found marker, instead of being
            // shifted into the image.
            if (frameData.frameLeftT.x() == 0 && frameData.frameLeftT.y() == 0) {
                frameLeft.x(0);
                frameLeft.y(0);
            } else {
                frameLeft.x(frameData.frameLeftT.x() + faceRect.x() + frameRect.x());
                frameLeft.y(frameData.frameLeftT.y() + faceRect.y() + frameRect.y());

            }


            if (frameData.frameCenter.x() == 0 && frameData.frameCenter.y() == 0) {
                frameMiddle.x(0);
                frameMiddle.y(0);
            } else {
                frameMiddle.x(frameData.frameCenter.x() + faceRect.x() + frameRect.x());
                frameMiddle.y(frameData.frameCenter.y() + faceRect.y() + frameRect.y());
            }


            if (frameData.frameRightT.x() == 0 && frameData.frameRightT.y() == 0) {
                frameRight.x(0);
                frameRight.y(0);
            } else {
                frameRight.x(frameData.frameRightT.x() + faceRect.x() + frameRect.x());
                frameRight.y(frameData.frameRightT.y() + faceRect.y() + frameRect.y());
            }

            //copy the processed regions back to image
            Rect roi = new Rect(faceRect.x() + frameRect.x(), faceRect.y() + frameRect.y(), frameRect.width(), frameRect.height());

            ROI.copyTo(processed.apply(roi));
            leftPupil.copyTo(processed.apply(eyesPairs.get(0).first));
            rightPupil.copyTo(processed.apply(eyesPairs.get(0).second));

        }
        else{
            // Without an eye pair nothing else runs, so the frame points keep the zero values
            // detectFaces gave them.
            lefteyePoint.x(0);
            lefteyePoint.y(0);
            righteyePoint.x(0);
            righteyePoint.y(0);
        }

        return processed;
    }

}
