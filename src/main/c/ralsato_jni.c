/* ralsato-jni: the app's native library (audio mixer, ETC1 encoder, framebuffer copy). */
#include <jni.h>
