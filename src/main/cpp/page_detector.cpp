// Page and book detection behind com.garterix.lib.page.detection.PageDetector and BookDetector.
// The Java side hands over the addresses of its org.opencv.core.Mat objects (RGBA image in, points out).

#include <jni.h>

#include <algorithm>
#include <cmath>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include "docscan.h"

namespace docscan {

cv::Mat toGray(const cv::Mat& image) {
    cv::Mat gray;
    if (image.channels() == 4) {
        cv::cvtColor(image, gray, cv::COLOR_RGBA2GRAY);
    } else if (image.channels() == 3) {
        cv::cvtColor(image, gray, cv::COLOR_RGB2GRAY);
    } else {
        gray = image.clone();
    }
    return gray;
}

std::vector<cv::Point2f> sortCorners(const std::vector<cv::Point2f>& pts) {
    cv::Point2f center(0, 0);
    for (const cv::Point2f& p : pts) center += p;
    center *= 1.0f / pts.size();

    // With y pointing down, a rising angle around the centre runs clockwise on screen:
    // top-left, top-right, bottom-right, bottom-left.
    std::vector<cv::Point2f> sorted = pts;
    std::sort(sorted.begin(), sorted.end(), [&center](const cv::Point2f& a, const cv::Point2f& b) {
        return std::atan2(a.y - center.y, a.x - center.x) < std::atan2(b.y - center.y, b.x - center.x);
    });
    size_t first = 0;
    for (size_t i = 1; i < sorted.size(); i++) {
        if (sorted[i].x + sorted[i].y < sorted[first].x + sorted[first].y) first = i;
    }
    std::rotate(sorted.begin(), sorted.begin() + first, sorted.end());
    return sorted;
}

static float distance(const cv::Point2f& a, const cv::Point2f& b) {
    return std::hypot(a.x - b.x, a.y - b.y);
}

cv::Size2f straightenedSize(const std::vector<cv::Point2f>& quad) {
    float width = std::max(distance(quad[0], quad[1]), distance(quad[3], quad[2]));
    float height = std::max(distance(quad[0], quad[3]), distance(quad[1], quad[2]));
    return cv::Size2f(width, height);
}

bool isValidQuad(const std::vector<cv::Point2f>& quad) {
    for (int i = 0; i < 4; i++) {
        const cv::Point2f& a = quad[i];
        const cv::Point2f& b = quad[(i + 1) % 4];
        const cv::Point2f& c = quad[(i + 2) % 4];
        double cross = (double) (b.x - a.x) * (c.y - b.y) - (double) (b.y - a.y) * (c.x - b.x);
        if (cross <= 0) return false;
    }
    return cv::contourArea(quad) > 1.0;
}

// Reduces a contour to four corners, loosening the tolerance until it has four, if it can.
static bool approxQuad(const std::vector<cv::Point>& contour, std::vector<cv::Point>& quad) {
    std::vector<cv::Point> hull;
    cv::convexHull(contour, hull);
    double perimeter = cv::arcLength(hull, true);
    for (double epsilon = 0.02; epsilon <= 0.1; epsilon += 0.01) {
        cv::approxPolyDP(hull, quad, epsilon * perimeter, true);
        if (quad.size() == 4) return cv::isContourConvex(quad);
        if (quad.size() < 4) return false;
    }
    return false;
}

bool findPageQuad(const cv::Mat& image, std::vector<cv::Point2f>& quad) {
    if (image.empty()) return false;
    cv::Mat gray = toGray(image);

    // Detection runs on a copy whose longer side is at most 600 px.
    const double maxSide = 600.0;
    double scale = std::min(1.0, maxSide / std::max(gray.cols, gray.rows));
    cv::Mat small;
    if (scale < 1.0) {
        cv::resize(gray, small, cv::Size(), scale, scale, cv::INTER_AREA);
    } else {
        small = gray;
    }
    cv::Mat blurred;
    cv::GaussianBlur(small, blurred, cv::Size(5, 5), 0);

    std::vector<std::vector<cv::Point>> contours;

    // Outlines from edges.
    cv::Mat edges;
    cv::Canny(blurred, edges, 30, 90);
    cv::dilate(edges, edges, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(3, 3)));
    std::vector<std::vector<cv::Point>> edgeContours;
    cv::findContours(edges, edgeContours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
    contours.insert(contours.end(), edgeContours.begin(), edgeContours.end());

    // Outlines of the light areas (the page is lighter than its background).
    cv::Mat light;
    cv::threshold(blurred, light, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    cv::morphologyEx(light, light, cv::MORPH_CLOSE, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(5, 5)));
    std::vector<std::vector<cv::Point>> lightContours;
    cv::findContours(light, lightContours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
    contours.insert(contours.end(), lightContours.begin(), lightContours.end());

    double minArea = 0.05 * small.cols * small.rows;
    double bestArea = 0;
    std::vector<cv::Point> best;
    for (const std::vector<cv::Point>& contour : contours) {
        if (cv::contourArea(contour) < minArea) continue;
        std::vector<cv::Point> candidate;
        if (!approxQuad(contour, candidate)) continue;
        double area = cv::contourArea(candidate);
        if (area > bestArea) {
            bestArea = area;
            best = candidate;
        }
    }
    if (best.empty()) return false;

    std::vector<cv::Point2f> corners;
    for (const cv::Point& p : best) {
        float x = std::min(std::max((float) (p.x / scale), 0.0f), (float) image.cols);
        float y = std::min(std::max((float) (p.y / scale), 0.0f), (float) image.rows);
        corners.emplace_back(x, y);
    }
    quad = sortCorners(corners);
    return true;
}

}  // namespace docscan

using docscan::findPageQuad;

namespace {

// What the Java detectors hold in mNativeObj; detection keeps no state between calls.
struct DetectorObject {
};

// The page outline found, else the whole image.
std::vector<cv::Point2f> pageOrWholeImage(const cv::Mat& image) {
    std::vector<cv::Point2f> quad;
    if (findPageQuad(image, quad)) return quad;
    float w = (float) image.cols;
    float h = (float) image.rows;
    return {cv::Point2f(0, 0), cv::Point2f(w, 0), cv::Point2f(w, h), cv::Point2f(0, h)};
}

// Writes points as an N x 1 CV_32SC2 Mat (the layout of MatOfPoint).
void writePoints(const std::vector<cv::Point2f>& points, cv::Mat* out) {
    cv::Mat result((int) points.size(), 1, CV_32SC2);
    for (int i = 0; i < (int) points.size(); i++) {
        result.at<cv::Vec2i>(i, 0) = cv::Vec2i(cvRound(points[i].x), cvRound(points[i].y));
    }
    *out = result;
}

// The book's spine as its top and bottom points in the image: in the straightened book, the darkest
// column (the gutter's shadow) of the middle part, or the middle when no column stands out.
std::vector<cv::Point2f> findSpine(const cv::Mat& image, const std::vector<cv::Point2f>& quad) {
    cv::Size2f size = docscan::straightenedSize(quad);
    float scale = std::min(1.0f, 600.0f / std::max(size.width, 1.0f));
    int width = std::max(1, (int) std::lround(size.width * scale));
    int height = std::max(1, (int) std::lround(size.height * scale));
    std::vector<cv::Point2f> target = {cv::Point2f(0, 0), cv::Point2f((float) width, 0),
                                       cv::Point2f((float) width, (float) height), cv::Point2f(0, (float) height)};
    cv::Mat toBook = cv::getPerspectiveTransform(quad, target);

    cv::Mat book;
    cv::warpPerspective(docscan::toGray(image), book, toBook, cv::Size(width, height));
    float spine = width / 2.0f;
    if (width >= 10 && height >= 10) {

        // Mean brightness of each column over the middle 60% of the height, smoothed.
        cv::Mat band = book.rowRange(height / 5, height - height / 5);
        cv::Mat profile;
        cv::reduce(band, profile, 0, cv::REDUCE_AVG, CV_32F);
        int window = std::max(3, width / 50) | 1;
        cv::blur(profile, profile, cv::Size(window, 1));

        int from = (int) (width * 0.35f);
        int to = (int) (width * 0.65f);
        std::vector<float> values;
        int darkest = from;
        for (int x = from; x < to; x++) {
            float v = profile.at<float>(0, x);
            values.push_back(v);
            if (v < profile.at<float>(0, darkest)) darkest = x;
        }
        std::nth_element(values.begin(), values.begin() + values.size() / 2, values.end());
        float median = values[values.size() / 2];
        if (profile.at<float>(0, darkest) < median * 0.95f) spine = darkest + 0.5f;
    }

    std::vector<cv::Point2f> spineInBook = {cv::Point2f(spine, 0), cv::Point2f(spine, (float) height)};
    std::vector<cv::Point2f> spineInImage;
    cv::perspectiveTransform(spineInBook, spineInImage, toBook.inv());
    return spineInImage;
}

jlong createObject() {
    return (jlong) new DetectorObject();
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_garterix_lib_page_detection_PageDetector_nativeCreateObject(JNIEnv*, jclass) {
    return createObject();
}

JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_PageDetector_nativeDestroyObject(JNIEnv*, jclass, jlong nativeObj) {
    delete (DetectorObject*) nativeObj;
}

// Fills pointMat with the page's four corners (top-left, top-right, bottom-right, bottom-left), in the
// image's pixels; the whole image when no page outline is found.
JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_PageDetector_nativeDetect(JNIEnv* env, jclass, jobject, jlong,
                                                              jlong bitmapMat, jlong pointMat) {
    docscan::guarded(env, [&] {
        writePoints(pageOrWholeImage(*(cv::Mat*) bitmapMat), (cv::Mat*) pointMat);
    });
}

JNIEXPORT jboolean JNICALL
Java_com_garterix_lib_page_detection_PageDetector_nativeIsValidQuad(JNIEnv*, jclass, jint x1, jint y1, jint x2,
                                                                   jint y2, jint x3, jint y3, jint x4, jint y4) {
    std::vector<cv::Point2f> quad = {cv::Point2f((float) x1, (float) y1), cv::Point2f((float) x2, (float) y2),
                                     cv::Point2f((float) x3, (float) y3), cv::Point2f((float) x4, (float) y4)};
    return docscan::isValidQuad(quad) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL
Java_com_garterix_lib_page_detection_BookDetector_nativeCreateObject(JNIEnv*, jclass) {
    return createObject();
}

JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_BookDetector_nativeDestroyObject(JNIEnv*, jclass, jlong nativeObj) {
    delete (DetectorObject*) nativeObj;
}

// Fills pointMat with eight points: the left page's corners, then the right page's, each top-left,
// top-right, bottom-right, bottom-left. The book is the page outline found (else the whole image),
// split at its spine.
JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_BookDetector_nativeDetect(JNIEnv* env, jclass, jobject, jlong,
                                                              jlong bitmapMat, jlong pointMat) {
    docscan::guarded(env, [&] {
        const cv::Mat& image = *(cv::Mat*) bitmapMat;
        std::vector<cv::Point2f> quad = pageOrWholeImage(image);
        std::vector<cv::Point2f> spineInImage = findSpine(image, quad);
        std::vector<cv::Point2f> points = {
                quad[0], spineInImage[0], spineInImage[1], quad[3],
                spineInImage[0], quad[1], quad[2], spineInImage[1]};
        writePoints(points, (cv::Mat*) pointMat);
    });
}

}  // extern "C"
