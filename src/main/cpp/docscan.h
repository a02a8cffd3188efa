// Helpers shared by the page detector, the book detector, the detection utils and the image operations.
// Corner order everywhere: top-left, top-right, bottom-right, bottom-left (image coordinates, y down).
#pragma once

#include <jni.h>

#include <vector>

#include <opencv2/core.hpp>

namespace docscan {

// Orders four points top-left, top-right, bottom-right, bottom-left.
std::vector<cv::Point2f> sortCorners(const std::vector<cv::Point2f>& pts);

// Width and height of the rectangle a quad straightens into: the longer of each pair of opposite sides.
cv::Size2f straightenedSize(const std::vector<cv::Point2f>& quad);

// True when the four corners, taken in the given order, form a convex quadrilateral turning the same
// way as top-left, top-right, bottom-right, bottom-left, with a non-trivial area.
bool isValidQuad(const std::vector<cv::Point2f>& quad);

// Finds the page in an image (grey, RGB or RGBA): the largest convex four-cornered outline of a light
// area on a darker background. Fills `quad` (sorted, in the image's pixels) and returns true when found.
bool findPageQuad(const cv::Mat& image, std::vector<cv::Point2f>& quad);

// The image converted to one grey channel.
cv::Mat toGray(const cv::Mat& image);

// Runs a JNI method's body, turning an OpenCV error into a Java RuntimeException.
template <class Body>
void guarded(JNIEnv* env, Body body) {
    try {
        body();
    } catch (const cv::Exception& e) {
        jclass cls = env->FindClass("java/lang/RuntimeException");
        if (cls != nullptr) env->ThrowNew(cls, e.what());
    }
}

}  // namespace docscan
