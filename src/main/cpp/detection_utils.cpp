// Native side of com.garterix.lib.page.detection.Utils: corner sorting, the crop animation's aspect choice
// and the signature extraction.

#include <jni.h>

#include <algorithm>
#include <cmath>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include "docscan.h"

extern "C" {

// rectCoor holds x, y pairs of four points in any order; nativeMat (a MatOfPoint2f) receives them ordered
// top-left, top-right, bottom-right, bottom-left.
JNIEXPORT jboolean JNICALL
Java_com_garterix_lib_page_detection_Utils_nativeSortRectVertices(JNIEnv* env, jclass, jfloatArray rectCoor,
                                                                 jlong nativeMat) {
    if (env->GetArrayLength(rectCoor) < 8) return JNI_FALSE;
    jfloat coords[8];
    env->GetFloatArrayRegion(rectCoor, 0, 8, coords);
    std::vector<cv::Point2f> points;
    for (int i = 0; i < 4; i++) points.emplace_back(coords[2 * i], coords[2 * i + 1]);
    std::vector<cv::Point2f> sorted = docscan::sortCorners(points);

    cv::Mat result(4, 1, CV_32FC2);
    for (int i = 0; i < 4; i++) result.at<cv::Vec2f>(i, 0) = cv::Vec2f(sorted[i].x, sorted[i].y);
    *(cv::Mat*) nativeMat = result;
    return JNI_TRUE;
}

// Whether the crop animation should take on the region's own proportions: true when the region, once
// straightened, differs in aspect ratio from the width x height frame by more than 5%; when it does not,
// the frame's size can simply be kept.
JNIEXPORT jboolean JNICALL
Java_com_garterix_lib_page_detection_Utils_nativeShouldCropByKeepingAspectRatio(JNIEnv* env, jclass, jint width,
                                                                               jint height, jdoubleArray location) {
    if (width <= 0 || height <= 0 || env->GetArrayLength(location) < 8) return JNI_TRUE;
    jdouble coords[8];
    env->GetDoubleArrayRegion(location, 0, 8, coords);
    std::vector<cv::Point2f> quad;
    for (int i = 0; i < 4; i++) quad.emplace_back((float) coords[2 * i], (float) coords[2 * i + 1]);
    cv::Size2f size = docscan::straightenedSize(quad);
    if (size.width <= 0 || size.height <= 0) return JNI_TRUE;

    double regionAspect = size.width / size.height;
    double frameAspect = (double) width / height;
    return std::fabs(regionAspect - frameAspect) / frameAspect > 0.05 ? JNI_TRUE : JNI_FALSE;
}

// From a photo of a signature on paper (RGBA), an RGBA image of the same size holding only the ink, in
// its own colours and opaque; everything else is fully transparent (all four channels 0).
JNIEXPORT void JNICALL
Java_com_garterix_lib_page_detection_Utils_nativeCreateSignature(JNIEnv* env, jclass, jlong fromBitmapMat,
                                                                jlong toBitmapMat) {
    docscan::guarded(env, [&] {
        const cv::Mat& from = *(cv::Mat*) fromBitmapMat;
        cv::Mat rgba;
        if (from.channels() == 4) {
            rgba = from;
        } else if (from.channels() == 3) {
            cv::cvtColor(from, rgba, cv::COLOR_RGB2RGBA);
        } else {
            cv::cvtColor(from, rgba, cv::COLOR_GRAY2RGBA);
        }

        // Ink: pixels clearly darker than their neighbourhood.
        cv::Mat gray = docscan::toGray(rgba);
        cv::GaussianBlur(gray, gray, cv::Size(3, 3), 0);
        int block = std::max(15, std::min(gray.cols, gray.rows) / 8) | 1;
        cv::Mat ink;
        cv::adaptiveThreshold(gray, ink, 255, cv::ADAPTIVE_THRESH_GAUSSIAN_C, cv::THRESH_BINARY_INV, block, 12);

        cv::Mat signature = cv::Mat::zeros(rgba.size(), CV_8UC4);
        rgba.copyTo(signature, ink);
        std::vector<cv::Mat> channels;
        cv::split(signature, channels);
        channels[3].setTo(255, ink);
        cv::merge(channels, signature);
        *(cv::Mat*) toBitmapMat = signature;
    });
}

}  // extern "C"
