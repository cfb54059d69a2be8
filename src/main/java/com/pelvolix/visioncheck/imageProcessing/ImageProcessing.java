/*
 * Finds a center point and two side points of a structure that lies between two given rectangles
 * in an 8-bit image, and can also apply a linear contrast and brightness change. findFrame marks
 * edge pixels where a mask image is 255 and fills the vertical runs between edges as body. From
 * the gaps between body and edges inside a square between the rectangles it gathers candidate
 * center points, and it keeps the largest DBSCAN cluster of them. A patch cut around that cluster
 * is refined by findTCenter and then used as a template, matched once near each side and refined
 * again. The results come back in a frameData object, and outlines are drawn into the input image
 * along the way.
 */
package com.pelvolix.visioncheck.imageProcessing;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.global.opencv_imgproc;

import static org.bytedeco.opencv.global.opencv_core.minMaxLoc;
import static org.bytedeco.opencv.global.opencv_imgproc.matchTemplate;
import static org.bytedeco.opencv.global.opencv_imgproc.rectangle;

/**
 * Keeps no per-call state: each method works only on its arguments and locals.
 */
public class ImageProcessing {
  /**
   * Set only by getsInstance; the public constructor still allows further independent instances.
   */
  private static ImageProcessing sInstance;

  public ImageProcessing() {
  }

  /**
   * Creates the shared instance on the first call and returns that same one on later calls.
   */
  public static ImageProcessing getsInstance() {
    if(sInstance == null) {
      sInstance = new ImageProcessing();
    }
    return sInstance;
  }

  /**
   * Works in place: each channel value v becomes alpha*v+beta, truncated toward zero by the int
   * cast and then clamped. With alpha 1.5 and beta 10, v=20 gives 40 and v=200 gives 310, clamped
   * to 255. With alpha 1 and beta -50, v=30 gives -20, which becomes 0. Returns -1 and leaves the
   * image unchanged unless the depth is 8-bit unsigned; otherwise it returns 0.
   */
  public int changeContrastAndBrightness(Mat image, float alpha, float beta) {

    if (image.depth() != opencv_core.CV_8U) {
      return -1;
    }

    int nRows = image.rows();
    int nCols = image.cols();
    int nChannels = image.channels();
    // Width is counted in channel values. A continuous image is treated as one long row, so the
    // double loop still visits every value once.
    nCols *= nChannels;
    if (image.isContinuous()) {
      nCols *= nRows;
      nRows = 1;
    }

    // This indexer works on a copy of the pixels, which release() writes back to the image.
    @SuppressWarnings("deprecation")
    UByteIndexer indexer = image.createIndexer(false);
    int i, j;
    for (i = 0; i < nRows; i++) {
      for (j = 0; j < nCols; j++) {
        // j counts channels, so it splits into the pixel's column and its channel. The result is
        // saturated to 0..255.
        int value = (int) (indexer.get(i, j / nChannels, j % nChannels) * alpha + beta);
        indexer.put(i, j / nChannels, j % nChannels, Math.max(0, Math.min(255, value)));
      }
    }
    indexer.release();
    return 0;
  }

  /**
   * Orders points column-major, by x and then by y, so (2,1) < (2,5) < (3,0). compare never reads
   * the copied map. Points with equal x and y compare as 0, so a TreeMap keeps only one of them.
   */
  class PointXComparator implements Comparator<Point> {
    HashMap<Point, Integer> map = new HashMap<Point, Integer>();

    public PointXComparator(HashMap<Point, Integer> map2) {
      this.map.putAll(map2);
    }

    @Override
    public int compare(Point pt1, Point pt2) {
      if (pt1.x == pt2.x) {
        return Integer.compare(pt1.y, pt2.y);
      } else {
        return Integer.compare(pt1.x, pt2.x);
      }
    }
  }

  /**
   * Orders points row-major, by y and then by x, so (5,2) < (0,3).
   */
  class PointYComparator implements Comparator<Point> {
    HashMap<Point, Integer> map = new HashMap<Point, Integer>();

    public PointYComparator(HashMap<Point, Integer> map2) {
      this.map.putAll(map2);
    }

    @Override
    public int compare(Point pt1, Point pt2) {
      if (pt1.y == pt2.y) {
        return Integer.compare(pt1.x, pt2.x);
      } else {
        return Integer.compare(pt1.y, pt2.y);
      }
    }
  }

  // Results of the frame search
  class frameData {
    /**
     * findFrame clears every one of these maps except frameCenterPoints before storing them, so
     * callers receive them empty.
     */
    public HashMap<Point, Integer> frameEdges = new HashMap<Point, Integer>();
    public TreeMap<Point, Integer> sortedFrameEdges = new TreeMap<Point, Integer>();
    public HashMap<Point, Integer> frameUpperEdges = new HashMap<Point, Integer>();
    public TreeMap<Point, Integer> sortedFrameUpperEdges = new TreeMap<Point, Integer>();
    public HashMap<Point, Integer> frameLowerEdges = new HashMap<Point, Integer>();
    public HashMap<Point, Integer> frameBody = new HashMap<Point, Integer>();
    public TreeMap<Point, Integer> sortedFrameBody = new TreeMap<Point, Integer>();
    public HashMap<Point, Integer> frameCenterPoints = new HashMap<Point, Integer>();
    /**
     * Stays (0,0) when no center passes the cluster-size and body-coverage checks in findFrame.
     */
    org.bytedeco.opencv.opencv_core.Point frameCenter = new org.bytedeco.opencv.opencv_core.Point();
    org.bytedeco.opencv.opencv_core.Point frameLeftT = new org.bytedeco.opencv.opencv_core.Point();
    org.bytedeco.opencv.opencv_core.Point frameRightT = new org.bytedeco.opencv.opencv_core.Point();
    /**
     * Either the square clamped around the rectangles' midpoint or, when a cluster center was
     * found, the crop that was cut around it.
     */
    org.bytedeco.opencv.opencv_core.Rect frameCenterRect = new org.bytedeco.opencv.opencv_core.Rect();
  }

  /**
   * The returned TreeMap uses the chosen comparator, so its iteration order and its
   * keySet().contains lookups both go through compare. A null isXsort throws a
   * NullPointerException when it is unboxed.
   */
  public TreeMap<Point, Integer> sortMapByKey(HashMap<Point, Integer> map,
      Boolean isXsort) {
    Comparator<Point> comparator;
    if (isXsort) {
      comparator = new PointXComparator(map);
    } else {
      comparator = new PointYComparator(map);
    }

    TreeMap<Point, Integer> treeMap = new TreeMap<Point, Integer>(comparator);
    treeMap.putAll(map);
    return treeMap;
  }

  /**
   * Returns the median of three values. For (3,9,5) neither 9<5 nor 5<3 holds, so z=5 is returned.
   */
  double findMiddleNumber(double x, double y, double z) {
    if (x > y) {
      if (y > z) // x>y>z
        return y;
      else {
        if (z > x) // z>x>y
          return x;
        else
          // x>z>y
          return z;
      }
    } else // x<y
    {
      // Also reached when x equals y. For (4,4,1), 4<1 fails and 1<4 holds, so x=4 is returned.
      if (y < z){
        return y;
      } else {
        if (z < x){
          return x;
        } else{
          return z;
        }
      }
    }
  }

  /**
   * Returns null unless srcTest is 8-bit, and returns an empty frameData when srcTest is
   * continuous. srcTemplate is read at the same (row, column) positions as srcTest. srcTest gets
   * outlines drawn into it with value 64.
   */
  @SuppressWarnings("deprecation")
  public frameData findFrame(Mat srcTemplate, Mat srcTest, int midrange_threshold,
      Rect leftRect, Rect rightRect) {

    if (srcTest.depth() != opencv_core.CV_8U) {
      return null;
    }

    frameData data = new frameData();

    int i;
    int j;
    int nRows = srcTest.rows();
    int nCols = srcTest.cols();
    int nChannels = srcTest.channels();
    // For a single-channel image nCols stays the pixel width, which the scans below use as the
    // column bound.
    nCols *= nChannels;
    if (srcTest.isContinuous()) {
      Log.e("Error", "frame image is continuous.");
      return data;
    }

    Log.d("findFrame", "nRows :" + nRows + "nCols : " + nCols);

    long t1, t2;

    HashMap<Point, Integer> frameEdges = new HashMap<Point, Integer>();
    TreeMap<Point, Integer> sortedFrameEdges = new TreeMap<Point, Integer>();

    HashMap<Point, Integer> frameUpperEdges = new HashMap<Point, Integer>();
    TreeMap<Point, Integer> sortedFrameUpperEdges = new TreeMap<Point, Integer>();

    HashMap<Point, Integer> frameLowerEdges = new HashMap<Point, Integer>();

    HashMap<Point, Integer> frameBody = new HashMap<Point, Integer>();
    TreeMap<Point, Integer> sortedFrameBody = new TreeMap<Point, Integer>();

    HashMap<Point, Integer> frameCenterPoints = new HashMap<Point, Integer>();

    org.bytedeco.opencv.opencv_core.Point frameCenter = new org.bytedeco.opencv.opencv_core.Point();
    org.bytedeco.opencv.opencv_core.Point leftT = new org.bytedeco.opencv.opencv_core.Point();
    org.bytedeco.opencv.opencv_core.Point rightT = new org.bytedeco.opencv.opencv_core.Point();
    org.bytedeco.opencv.opencv_core.Rect t_roi = new org.bytedeco.opencv.opencv_core.Rect();

    t1 = System.currentTimeMillis();

    @SuppressWarnings("deprecation")
    UByteIndexer indexerTest = srcTest.createIndexer(false);
    @SuppressWarnings("deprecation")
    UByteIndexer indexerTemplate = srcTemplate.createIndexer(false);

    // Only columns from the right side of leftRect up to rightRect.x are scanned. The first and
    // last rows and columns are skipped so that the 3x3 neighborhood stays inside the image.
    for (i = 1; i < nCols-1; i++) {
      if (i < leftRect.x() + leftRect.width()
          || i > rightRect.x())
        continue;
      // Rows below the bottom of leftRect are skipped; rightRect's vertical extent plays no part
      // here.
      for (j = 1; j < nRows-1; j++) {
        if (j > leftRect.y() + leftRect.height() )
          continue;
        // A pixel becomes an edge only when at least one of its nine neighborhood pixels reaches
        // the threshold and the mask holds 255 there. Neighborhoods that are entirely dark hit the
        // empty branch and are dropped.
        if (indexerTest.get(j, i) < midrange_threshold
            && indexerTest.get(j, i - 1) < midrange_threshold
            && indexerTest.get(j, i + 1) < midrange_threshold
            && indexerTest.get(j - 1, i) < midrange_threshold
            && indexerTest.get(j - 1, i - 1) < midrange_threshold
            && indexerTest.get(j - 1, i + 1) < midrange_threshold
            && indexerTest.get(j + 1, i)  < midrange_threshold
            && indexerTest.get(j + 1, i - 1) < midrange_threshold
            && indexerTest.get(j + 1, i + 1) < midrange_threshold) {

        } else if (indexerTemplate.get(j, i) == 255)
          frameEdges.put(new Point(i, j), 255);
      }
    }
    Log.d("", "frameEdges size =" + frameEdges.size());
    t2 = System.currentTimeMillis();
    Log.d("frameEdges", "found in " + (t2 - t1));

    // In column-major order, each column's edges come top-down, which the run search below relies
    // on.
    sortedFrameEdges = sortMapByKey(frameEdges, true);

    t1 = System.currentTimeMillis();
    for (Point currentKey : sortedFrameEdges.keySet()) {
      if (currentKey.x < leftRect.x() + leftRect.width()
          || currentKey.x > rightRect.x() )
        continue;

      int currentX = currentKey.x;

      // From just below an edge, the scan goes down at most nRows/2 rows and never past the image
      // bottom. It stops at the first dark pixel or at the next edge in the same column.
      int start_point = currentKey.y+1;

      // walk down the column until the next edge point or a dark pixel
      for (int end_point = start_point; end_point < nRows && end_point < nRows / 2 + start_point; end_point++) {
        // Example: edges at y=10 and y=16. Then start=11, end_point reaches 16 and drops to 15, so
        // rows 11..15 become body. Because 15-11=4>=3, (x,10) is recorded as an upper edge and
        // (x,16) as a lower edge. Adjacent edges at 10 and 11 add no body at all.
        if (sortedFrameEdges.keySet().contains(new Point(currentX, end_point))) {
          end_point--;
          for (int k = start_point; k <= end_point; k++) {
            frameBody.put(new Point(currentX, k), 255);
          }
          if (end_point - start_point >= 3) {
            frameUpperEdges.put(new Point(currentX, start_point - 1), 255);
            frameLowerEdges.put(new Point(currentX, end_point + 1), 255);
          }
          break;
        }
        if (indexerTest.get(end_point, currentX) < midrange_threshold)
          break;
      }

    }
    t2 = System.currentTimeMillis();
    Log.d("frameBody", "found in " + (t2 - t1));
    Log.d("", "frameBody size =" + frameBody.size());
    Log.d("", "frameUpperEdges size =" + frameUpperEdges.size());
    Log.d("", "frameLowerEdges size =" + frameLowerEdges.size());

    t1 = System.currentTimeMillis();

    // The x value is the mean of the two rectangles' horizontal centers, with each half-width
    // truncated separately. For left x=100,w=60 and right x=300,w=60 this gives (130+330)/2=230.
    // The y value averages the top edges, not the centers.
    int eyesCenterX = (leftRect.x() + leftRect.width() / 2 + rightRect.x() + rightRect
        .width() / 2) / 2;

    int eyesCenterY = (leftRect.y()+rightRect.y()) / 2;

    frameCenter = new org.bytedeco.opencv.opencv_core.Point(eyesCenterX,
        eyesCenterY);

    // The square's side is the wider rectangle's width. Clamping the left or top edge to 0 moves
    // the square without shrinking it; afterwards, width and height are trimmed at the right and
    // bottom image borders.
    int templateSize = Math.max(leftRect.width(), rightRect.width());
    int templateLength = templateSize / 2; // half of the template length

    int centerRectX = frameCenter.x() - templateLength;
    int centerRectY = frameCenter.y() - templateLength;

    t_roi = new org.bytedeco.opencv.opencv_core.Rect(centerRectX, centerRectY,
        templateSize, templateSize); // rectangle around the center of frame

    if (t_roi.x() < 0)
      t_roi.x(0);
    if (t_roi.y() < 0)
      t_roi.y(0);
    if (t_roi.x() + t_roi.width() > srcTemplate.cols())
      t_roi.width(srcTemplate.cols() - t_roi.x());
    if (t_roi.y() + t_roi.height() > srcTemplate.rows())
      t_roi.height(srcTemplate.rows() - t_roi.y());
    int x1=t_roi.x();
    int x2=x1+t_roi.width();
    int y1=t_roi.y();
    int y2=y1+t_roi.height();

    // Only membership lookups use these sorted maps below; their iteration order is not used.
    sortedFrameBody = sortMapByKey(frameBody, false);
    sortedFrameUpperEdges = sortMapByKey(frameUpperEdges, false);

    // For widths 60 and 90 this gives min(50, min(20, 30)) = 20.
    int maxGap=Math.min(50, Math.min(leftRect.width() / 3, rightRect.width() / 3));

    //find frame center point
    for (i=y1;i<y2;i++){
      Point sortedFrameBodyLastPoint=new Point(0, 0);
      Point sortedFrameEdgeFirstPoint=new Point(0, 0);
      for(j=x1;j<x2;j++)
      {
        Point currentKey= new Point(j, i);
        if (sortedFrameBody.keySet().contains(currentKey))
        {
          if(sortedFrameBodyLastPoint.x>x1)
          {
            // A center is recorded where an edge is followed by body again after a gap of 6 to maxGap-1
            // columns.
            if(sortedFrameEdgeFirstPoint.x-sortedFrameBodyLastPoint.x<maxGap && sortedFrameEdgeFirstPoint.x-sortedFrameBodyLastPoint.x > 5)
            {

              // Each coordinate is halved before adding. Body (101,40) and edge column 121 give
              // 50+60=110, not 111. A point that is already an upper edge is not taken as a
              // center.
              int current_center_x=sortedFrameEdgeFirstPoint.x/2+sortedFrameBodyLastPoint.x/2;
              int current_center_y=sortedFrameEdgeFirstPoint.y/2+sortedFrameBodyLastPoint.y/2;

              Point current_center=new Point(current_center_x, current_center_y);
              if(!sortedFrameUpperEdges.keySet().contains(current_center))
                frameCenterPoints.put(current_center,255);
            }
          }
          sortedFrameBodyLastPoint=currentKey;
        }
        else if(sortedFrameEdges.keySet().contains(currentKey))
        {
          sortedFrameEdgeFirstPoint=new Point(j+1, i);
        }
      }
    }

    // The body count is kept here because the maps are cleared next, and the coverage test further
    // down needs it.
    int frameBodySize = frameBody.size();


    Log.d("", "frameCenterPoints size =" + frameCenterPoints.size());
    frameBody.clear();
    frameUpperEdges.clear();
    frameEdges.clear();
    frameLowerEdges.clear();
    sortedFrameBody.clear();
    sortedFrameEdges.clear();
    sortedFrameUpperEdges.clear();
    // The center is reset here, so unless a cluster is accepted below it stays (0,0) and the side
    // matching is skipped.
    frameCenter = new org.bytedeco.opencv.opencv_core.Point(0, 0);

    // Instantiate new Point List
    List<DBSCAN.Point> dbPoints = new ArrayList<DBSCAN.Point>();

    // Creating a point list of the frame center points for the clustering
    for (Point currentKey : frameCenterPoints.keySet()) {
      dbPoints.add(new DBSCAN.Point(currentKey.x, currentKey.y, 0, -1));
    }

    // Initiate DBSCAN Clustering
    DBSCAN dbScan = new DBSCAN(3, 5, 1, dbPoints);
    // The largest cluster wins, and on ties the earliest one is kept. ringLocation stays -1 when
    // cluster returns no non-empty list.
    List<List<DBSCAN.Point>> principalRing = dbScan.cluster(dbPoints);
    int ringLocation=-1;
    int maxRingSize = 0;
    for(i=0;i<principalRing.size();i++){
      if(principalRing.get(i).size()>maxRingSize){
        maxRingSize=principalRing.get(i).size();
        ringLocation=i;
      }
    }


    org.bytedeco.opencv.opencv_core.Point tCenter=new org.bytedeco.opencv.opencv_core.Point(0, 0);
    int minY=99999;
    int maxY=0;
    int xAverage=0;
    i=0;
    // Adds up x and tracks the lowest and highest y over the chosen cluster's points.
    while(ringLocation>=0&&i<principalRing.get(ringLocation).size()){
      xAverage+=principalRing.get(ringLocation).get(i).x;
      if(principalRing.get(ringLocation).get(i).y<minY){
        minY=principalRing.get(ringLocation).get(i).y;
      }
      if(principalRing.get(ringLocation).get(i).y>maxY){
        maxY=principalRing.get(ringLocation).get(i).y;
      }
      i++;
    }

    // A cluster is accepted only with more than 5 points. Its center takes the integer mean x and
    // the topmost y; 6 points with x summing to 660 give x=110.
    if(ringLocation>=0&&principalRing.get(ringLocation).size()>5){
      xAverage=xAverage/principalRing.get(ringLocation).size();
      tCenter.x(xAverage);
      tCenter.y(minY);
      frameCenter=tCenter;
    }
    t2 = System.currentTimeMillis();

    // When no cluster exists, this is 0-99999. It is only used inside the branch below, which
    // needs tCenter set by an accepted cluster.
    int t_length=maxY-minY;
    Log.d("", "t size =" + t_length);

    Mat t_mat=new Mat();
    Rect t_rect= new Rect();
    // The crop has side t_length+4 and starts 2 pixels above the topmost center point, centered on
    // the mean x. With tCenter (230,40) and t_length 30 it becomes Rect(213,38,34,34).
    // findTCenter's result is relative to the crop, so the crop origin is added back.
    if(tCenter.x()>0&&tCenter.y()>0) {

      int t_roi_x = tCenter.x()-t_length / 2-2;
      int t_roi_y = tCenter.y()-2;
      int t_roi_width = t_length + 4;
      int t_roi_height = t_length + 4;
      t_rect = new Rect(t_roi_x, t_roi_y, t_roi_width,
          t_roi_height);
      // t_mat is a copy, so the outline drawn on t_rect below stays out of the template that both
      // side matches use.
      t_mat = srcTest.apply(t_rect).clone();
      org.bytedeco.opencv.opencv_core.Point t_roi_center=findTCenter(t_mat);
      frameCenter.x(t_rect.x()+t_roi_center.x());
      frameCenter.y(t_rect.y()+t_roi_center.y());
      t_roi=t_rect;
    }// end if((tCenter.x()>0 && tCenter.y()>0))

    // Draws into srcTest itself, in the same gray used for the side regions below.
    rectangle(srcTest, t_rect, Scalar.all(64.0));

    double space=(leftRect.width()*leftRect.height()+rightRect.width()*rightRect.height());

    // Rejects the center when body pixels cover under 5% of the two rectangles' total area. Two
    // 60x60 rectangles give 7200, so 300 body pixels (0.042) fail. With zero area the division
    // yields NaN or Infinity, neither of which is below 0.05, so the center is kept.
    if(frameBodySize*1.0/space<0.05){
      frameCenter=new org.bytedeco.opencv.opencv_core.Point(0, 0);
    }
    int frameCenterX = frameCenter.x();
    int frameCenterY = frameCenter.y();
    t2 = System.currentTimeMillis();
    Log.d("frameCenter", "found in " + (t2 - t1));

    Log.d("", "centerx =" + frameCenterX + "centery =" + frameCenterY);

    t1 = System.currentTimeMillis();
    Mat leftMat= new Mat();
    Mat rightMat = new Mat();
    Rect leftRoiRect = new Rect();
    Rect rightRoiRect = new Rect();
    org.bytedeco.opencv.opencv_core.Point match = new org.bytedeco.opencv.opencv_core.Point();
    org.bytedeco.opencv.opencv_core.Point minLoc = new org.bytedeco.opencv.opencv_core.Point();
    org.bytedeco.opencv.opencv_core.Point maxLoc = new org.bytedeco.opencv.opencv_core.Point();
    org.bytedeco.opencv.opencv_core.Point templateCenter = new org.bytedeco.opencv.opencv_core.Point();
    Rect t_match = new Rect();
    Mat t_search_mat_test = new Mat();
    // Only entered with a nonzero center; otherwise both side points stay (0,0).
    if(frameCenter.x()>0){

      // The radius is the mean horizontal distance from the center to each rectangle's center, and
      // the side targets lie at twice that distance. Center 230 with rectangle centers 130 and 330
      // gives a radius of 100, so the targets are at x=30 and x=430.
      int leftRightSearchRadius=((frameCenter.x()-(leftRect.x() + leftRect.width()/2))+(rightRect.x() + rightRect.width()/2-frameCenter.x()))/2;
      leftT.x(frameCenter.x()-leftRightSearchRadius*2);
      leftT.y(frameCenter.y());

      rightT.x(frameCenter.x()+leftRightSearchRadius*2);
      rightT.y(frameCenter.y());

      // The left square is clamped at the left, top and bottom borders. The right square below is
      // clamped at the right, top and bottom borders.
      leftRoiRect.x(leftT.x()- templateLength);
      if(leftRoiRect.x()<0)
        leftRoiRect.x(0);
      leftRoiRect.y(leftT.y()- templateLength);
      if(leftRoiRect.y()<0)
        leftRoiRect.y(0);
      leftRoiRect.width(templateSize);
      leftRoiRect.height(templateSize);

      if(leftRoiRect.y()+leftRoiRect.height()>nRows)
        leftRoiRect.y(nRows-leftRoiRect.height());

      rightRoiRect.x(rightT.x() - templateLength);
      rightRoiRect.y(rightT.y() - templateLength);
      if(rightRoiRect.y()<0)
        rightRoiRect.y(0);
      rightRoiRect.width(templateSize);
      if(rightRoiRect.x()+rightRoiRect.width()>=nCols)
        rightRoiRect.x(nCols-rightRoiRect.width());
      rightRoiRect.height(templateSize);
      if(rightRoiRect.y()+rightRoiRect.height()>nRows)
        rightRoiRect.y(nRows-rightRoiRect.height());

      // The outlines are drawn before the matches, so the searched regions contain these gray
      // lines.
      rectangle(srcTest, leftRoiRect, Scalar.all(64.0));
      rectangle(srcTest, rightRoiRect, Scalar.all(64.0));

      Mat leftRoiMat=srcTest.apply(leftRoiRect);
      Mat rightRoiMat=srcTest.apply(rightRoiRect);

      leftMat= new Mat();
      rightMat = new Mat();

      t_match = new Rect();
      t_search_mat_test = new Mat();
      t_match.width(t_rect.width());
      t_match.height(t_rect.height());

      // With TM_SQDIFF the best fit has the smallest difference, so minLoc gives it. It is the
      // template's top-left corner inside the region and is shifted by the region origin into
      // image coordinates.
      matchTemplate(leftRoiMat, t_mat, leftMat, opencv_imgproc.TM_SQDIFF);
      minMaxLoc(leftMat, (double[]) null, (double[]) null, minLoc, maxLoc, new Mat()); //opencv function
      match.x(minLoc.x()+leftRoiRect.x());
      match.y(minLoc.y()+leftRoiRect.y());
      t_match.x(match.x());
      t_match.y(match.y());
      t_search_mat_test = srcTest.apply(t_match);
      // A patch of the template's size is cut at the match and refined by findTCenter, and the
      // result is offset back into image coordinates.
      templateCenter=findTCenter(t_search_mat_test);
      leftT.x(match.x()+templateCenter.x());
      leftT.y(match.y()+templateCenter.y());

      // Repeats the left-side steps on the right region, reusing match, minLoc and t_match.
      matchTemplate(rightRoiMat, t_mat, rightMat, opencv_imgproc.TM_SQDIFF);
      minMaxLoc(rightMat, (double[]) null, (double[]) null, minLoc, maxLoc, new Mat()); //opencv  function
      match.x(minLoc.x()+rightRoiRect.x());
      match.y(minLoc.y()+rightRoiRect.y());
      t_match.x(match.x());
      t_match.y(match.y());
      t_search_mat_test = srcTest.apply(t_match);
      templateCenter=findTCenter(t_search_mat_test);
      rightT.x(match.x()+templateCenter.x());
      rightT.y(match.y()+templateCenter.y());

      t2 = System.currentTimeMillis();
      Log.d("frameLeftRight", "found in " + (t2 - t1));
    }

    // Apart from frameCenterPoints, these maps were cleared above; the points and the rectangle
    // carry the useful results.
    data.frameEdges = frameEdges;
    data.sortedFrameEdges = sortedFrameEdges;
    data.frameUpperEdges = frameUpperEdges;
    data.sortedFrameUpperEdges = sortedFrameUpperEdges;
    data.frameLowerEdges = frameLowerEdges;
    data.frameBody = frameBody;
    data.sortedFrameBody = sortedFrameBody;
    data.frameCenterPoints = frameCenterPoints;
    data.frameCenter = frameCenter;
    data.frameLeftT = leftT;
    data.frameRightT = rightT;
    data.frameCenterRect = t_roi;
    return data;

  }

  /**
   * Returns a point relative to src: the chosen cluster's mean x and a y taken from it. Returns
   * (0,0) and logs an error when no dark cluster is found.
   */
  private org.bytedeco.opencv.opencv_core.Point findTCenter(Mat src){
    int i,j;
    org.bytedeco.opencv.opencv_core.Point tCenter=new org.bytedeco.opencv.opencv_core.Point();

    // Stretches contrast into a copy: v becomes 2v-255, saturated to 0..255, so 100 gives 0, 200
    // gives 145 and 255 stays 255. src, often a region of a larger image, is left as it is.
    Mat stretched = new Mat();
    src.convertTo(stretched, -1,2, -255);

    Map<org.bytedeco.opencv.opencv_core.Point, Integer> black_map = new HashMap<org.bytedeco.opencv.opencv_core.Point, Integer>();

    int ringLocation=-1;

    @SuppressWarnings("deprecation")
    UByteIndexer indexer = stretched.createIndexer(false);

    // Since 2v-255<64 holds only for v<=159, a pixel counts as dark when its original value is 159
    // or less; 160 becomes 65 and is left out.
    for(i=0;i<src.rows();i++){
      for(j=0;j<src.cols();j++){
        if(indexer.get(i, j)<64){
          black_map.put(new org.bytedeco.opencv.opencv_core.Point(j, i), indexer.get(i, j));
        }
      }
    }

    List<DBSCAN.Point> dbPoints = new ArrayList<DBSCAN.Point>();

    for (org.bytedeco.opencv.opencv_core.Point currentKey : black_map.keySet()) {
      dbPoints.add(new DBSCAN.Point(currentKey.x(), currentKey.y(), 0, -1));
    }

    DBSCAN dbScan = new DBSCAN(3, 5, 1, dbPoints);
    List<List<DBSCAN.Point>> r = dbScan.cluster(dbPoints);

    int maxRingSize = 0;
    // As in findFrame, the largest cluster wins and on ties the earliest is kept.
    for(i=0;i<r.size();i++){
      if(r.get(i).size()>maxRingSize){
        maxRingSize = r.get(i).size();
        ringLocation=i;
      }
    }

    List<org.bytedeco.opencv.opencv_core.Point> ringPointSet=new ArrayList<org.bytedeco.opencv.opencv_core.Point>();
    int sumX=0;
    int sumY=0;
    i=0;
    while(ringLocation>=0&&i<r.get(ringLocation).size()){

      ringPointSet.add(new org.bytedeco.opencv.opencv_core.Point(r.get(ringLocation).get(i).x, r.get(ringLocation).get(i).y));

      sumX=sumX+r.get(ringLocation).get(i).x;
      sumY=sumY+r.get(ringLocation).get(i).y;
      i++;
    }

    // After sorting by x and then y, the first point is the leftmost (topmost among ties) and the
    // last is the rightmost (bottommost among ties).
    Collections.sort(ringPointSet, new Comparator<org.bytedeco.opencv.opencv_core.Point>() {

      @Override
      public int compare(org.bytedeco.opencv.opencv_core.Point p1, org.bytedeco.opencv.opencv_core.Point p2) {
        if (p1.x() != p2.x()) {
          return Integer.compare(p1.x(), p2.x());
        } else {
          return Integer.compare(p1.y(), p2.y());
        }
      }
    });
    if(ringPointSet.size()>0){
      int xAverage=sumX/ringPointSet.size();
      int yAverage=sumY/ringPointSet.size();
      // y is the smaller of the mean y and the midpoint of those two end points' y values. A mean
      // of 20 with end points at y=10 and y=14 gives min(12,20)=12.
      int yMinMax= (ringPointSet.get(0).y()+ringPointSet.get(ringPointSet.size()-1).y())/2;
      int yAverageMin=Math.min(yMinMax, yAverage);
      tCenter.x(xAverage);
      tCenter.y(yAverageMin);
    }
    else{
      Log.e("findTcenter", "Cannot find T center");
    }
    return tCenter;
  }
}
