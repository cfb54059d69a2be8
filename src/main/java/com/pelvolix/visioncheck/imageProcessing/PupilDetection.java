/*
 * Finds likely eye locations in two ways. findPupilrects sorts candidate rectangles left to right
 * in place, keeps neighbouring pairs with similar widths, enough horizontal gap and a nearly level
 * line between centres, and returns them with the closest widths first. findPupilCenterPoints
 * takes dark sampled pixels from the image centre, clusters them with DBSCAN and returns the
 * points of large clusters.
 */
package com.pelvolix.visioncheck.imageProcessing;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Rect;

/**
 * Class for finding candidate pupil rectangle pairs and pupil region center points.
 * Based on the pupils appearing dark close to one another in an image
 */
public class PupilDetection {
    /**
     * Orders rectangles by left edge, smallest x first.
     */
    static class SortbyX implements Comparator<Rect>
    {
        @Override
        public int compare(Rect a, Rect b)
        {
            return a.x() - b.x();
        }
    }
    static class SortbyDiff implements Comparator<Pair<Rect, Rect>>
    {
        // Orders pairs by relative width difference, most similar widths first
        @Override
        public int compare(Pair<Rect, Rect> a, Pair<Rect, Rect> b)
        {
            // The 0.0001 makes equal widths score just above zero; widths 10 and 12 score
            // (2+0.0001)/22, about 0.091.
            return Double.compare((Math.abs(a.first.width()-a.second.width())+0.0001)/(a.first.width()+a.second.width()), (Math.abs(b.first.width()-b.second.width())+0.0001)/(b.first.width()+b.second.width()));
        }
    }

    static public List<Pair<Rect,Rect>> findPupilrects(List<Rect> rects, Rect faceRect) {
        List<Pair<Rect,Rect>> ret = new ArrayList<>();
        if(rects.size()<2) return ret;
        // After sorting only adjacent rectangles are compared, so two rectangles with another
        // between them are never paired.
        Collections.sort(rects, new SortbyX());
        for(int i=1;i < rects.size();i++) {
            // Widths must be within a factor of two, so 10 beside 21 is skipped.
            if (rects.get(i - 1).width() > rects.get(i).width() * 2.0 || rects.get(i - 1).width() < rects.get(i).width() * .5)
                continue;
            Point c1 = new Point(rects.get(i - 1).x() + rects.get(i - 1).width() / 2, rects.get(i - 1).y() + rects.get(i - 1).height() / 2);
            Point c2 = new Point(rects.get(i).x() + rects.get(i).width() / 2, rects.get(i).y() + rects.get(i).height() / 2);
            // Centres must be at least 0.75 of the combined width apart; two rectangles of width
            // 10 need a gap of 15.
            if(c2.x()-c1.x()<(rects.get(i).width()+rects.get(i-1).width())*.75) continue;
            double slope = (c2.y() - c1.y())*1.0/(c2.x() - c1.x());
            // A slope of 0.364 is about 20 degrees from horizontal.
            if(slope>.364||slope<-.364) continue;
            ret.add(new Pair<>(rects.get(i-1),rects.get(i)));
        }
        Collections.sort(ret,new SortbyDiff());
        return ret;
    }

    static public List<DBSCAN.Point> findPupilCenterPoints(Mat org,int maxIntensity){
        List<DBSCAN.Point> ret = new ArrayList<DBSCAN.Point>();
        List<DBSCAN.Point> points = new ArrayList<DBSCAN.Point>();
        // Pixels are read as unsigned values from 0 to 255.
        UByteIndexer idx =org.createIndexer(false);
        long rows = idx.rows();
        long cols = idx.cols();
        int mod = 2;
        // Only sample every other pixel inside the central half of the image
        double colmax = cols*.75, colmin=cols*.25, rowmax= rows*.75, rowmin = rows*.25;
        for(int r =0;r<rows;r++){
            for(int c = 0; c<cols;c++){
                int val = idx.get(r,c);
                // Bounds are strict; in a 100x100 image only even rows and columns from 26 to 74
                // are sampled.
                if(c%mod==0&&r%mod==0&&val<maxIntensity&&c<colmax&&c>colmin&&r<rowmax&&r>rowmin)
                    points.add(new DBSCAN.Point(c,r,0,-1));
            }
        }
        DBSCAN dbscan = new DBSCAN(3,5.0,1, points);
        List<List<DBSCAN.Point>> clusters = dbscan.cluster(points);
        for(int i = 0;i<clusters.size();i++){
            // rows and cols are long, so this is integer division; a 100x100 image gives 39, so a
            // cluster needs at least 40 points.
            if(clusters.get(i).size()>rows*cols/256){
                for(DBSCAN.Point p:clusters.get(i))
                    ret.add(p);
            }
        }
        return ret;
    }


}
