/*
 * Stand-in for the native client library: not the real library, only what lets the project's
 * code run here. Each native of RpcNative, MapRClient and MapRTableTools forwards to the static
 * Java method of the same name and signature in com.galvitor.fs.stub (stubs/java); an exception
 * that method throws passes through to the caller.
 */
#include <jni.h>

#define P(...) __VA_ARGS__
#define STR "Ljava/lang/String;"
#define J "Lcom/galvitor/fs/jni/"
#define USER J "MapRUserInfo;"
#define ERR J "MapRConstants$ErrorValue;"

/* Looks up the stand-in's class and method once, keeping the class as a global reference. */
static int find(JNIEnv *env, jclass *k, jmethodID *m, const char *cls, const char *name,
                const char *sig) {
  if (!*k) {
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return 0;
    *k = (*env)->NewGlobalRef(env, c);
  }
  if (!*m) *m = (*env)->GetStaticMethodID(env, *k, name, sig);
  return *m != 0;
}

#define HEAD(R, cls, name, sig, params)                                                       \
  JNIEXPORT R JNICALL Java_com_galvitor_fs_jni_##cls##_##name(JNIEnv *env, jclass c, params) { \
    static jclass k;                                                                          \
    static jmethodID m;                                                                       \
    if (!find(env, &k, &m, "com/galvitor/fs/stub/" #cls, #name, sig))

/* A native that returns R, forwarded to CallStaticTMethod. */
#define FWD(R, T, cls, name, sig, params, ...) \
  HEAD(R, cls, name, sig, P params) return 0;  \
  return (*env)->CallStatic##T##Method(env, k, m, __VA_ARGS__); }

#define VFWD(cls, name, sig, params, ...) \
  HEAD(void, cls, name, sig, P params) return; \
  (*env)->CallStaticVoidMethod(env, k, m, __VA_ARGS__); }

FWD(jint, Int, RpcNative, init, "(I" STR ")I", (jint a, jstring b), a, b)
FWD(jint, Int, RpcNative, initAndExport, "(I" STR "[I)I", (jint a, jstring b, jintArray d), a, b, d)
VFWD(RpcNative, registerProgramId, "(I)V", (jint a), a)
FWD(jobject, Object, RpcNative, waitForRequest, "(Lcom/galvitor/fs/RpcCallContext;)[B", (jobject a), a)
VFWD(RpcNative, sendReply, "(JJ[B)V", (jlong a, jlong b, jbyteArray d), a, b, d)
VFWD(RpcNative, rejectCall, "(JJ)V", (jlong a, jlong b), a, b)
VFWD(RpcNative, closeBinding, "(J)V", (jlong a), a)
FWD(jlong, Long, RpcNative, openBinding, "(" STR "I)J", (jstring a, jint b), a, b)
FWD(jobject, Object, RpcNative, sendRequest, "(JII[B)[B", (jlong a, jint b, jint d, jbyteArray e), a, b, d, e)

FWD(jlong, Long, MapRClient, OpenClient, "(" STR ")J", (jstring a), a)
FWD(jint, Int, MapRClient, CloseClient, "(J)I", (jlong a), a)
VFWD(MapRClient, OpenFile, "(J" STR "Z" USER ERR ")V", (jlong a, jstring b, jboolean d, jobject e, jobject f), a, b, d, e, f)
FWD(jint, Int, MapRClient, Write, "(JJJLjava/nio/ByteBuffer;II)I", (jlong a, jlong b, jlong d, jobject e, jint f, jint g), a, b, d, e, f, g)
FWD(jint, Int, MapRClient, Sync, "(JJJ)I", (jlong a, jlong b, jlong d), a, b, d)
FWD(jint, Int, MapRClient, Close, "(JJ)I", (jlong a, jlong b), a, b)
FWD(jint, Int, MapRClient, GetAttrs, "(JJLcom/galvitor/fs/Inode$Attrs;)I", (jlong a, jlong b, jobject d), a, b, d)
FWD(jint, Int, MapRClient, CreateTable, "(J" STR USER ")I", (jlong a, jstring b, jobject d), a, b, d)
VFWD(MapRClient, OpenTable, "(J" STR USER ERR ")V", (jlong a, jstring b, jobject d, jobject e), a, b, d, e)
FWD(jobject, Object, MapRClient, GetTablets, "(J" STR "[B" ERR ")[B", (jlong a, jstring b, jbyteArray d, jobject e), a, b, d, e)
FWD(jobject, Object, MapRClient, GetServerForCid, "(J" STR "I" ERR ")" STR, (jlong a, jstring b, jint d, jobject e), a, b, d, e)

FWD(jint, Int, MapRTableTools, FlushPuts, "(JJ)I", (jlong a, jlong b), a, b)
FWD(jint, Int, MapRTableTools, PutOrDeleteRPC, "(JJ[" J "MapRPut;ZZZ" USER ")I", (jlong a, jlong b, jobjectArray d, jboolean e, jboolean f, jboolean g, jobject h), a, b, d, e, f, g, h)
FWD(jint, Int, MapRTableTools, GetRPC, "(JJ[" J "MapRGet;Z" USER ")I", (jlong a, jlong b, jobjectArray d, jboolean e, jobject f), a, b, d, e, f)
FWD(jint, Int, MapRTableTools, IncrementRPC, "(JJ" J "MapRIncrement;Z" USER ")I", (jlong a, jlong b, jobject d, jboolean e, jobject f), a, b, d, e, f)
FWD(jint, Int, MapRTableTools, AppendRPC, "(JJ" J "MapRPut;ZZ" USER ")I", (jlong a, jlong b, jobject d, jboolean e, jboolean f, jobject g), a, b, d, e, f, g)
FWD(jint, Int, MapRTableTools, FreeArena, "(JJJ)I", (jlong a, jlong b, jlong d), a, b, d)
FWD(jint, Int, MapRTableTools, CheckAndPutOrDeleteRPC, "(JJ[BZI[B[B" J "MapRPut;Z" USER ")I", (jlong a, jlong b, jbyteArray d, jboolean e, jint f, jbyteArray g, jbyteArray h, jobject i, jboolean j, jobject l), a, b, d, e, f, g, h, i, j, l)
FWD(jint, Int, MapRTableTools, ScanNext, "(JJJI[" J "MapRResult;" USER ")I", (jlong a, jlong b, jlong d, jint e, jobjectArray f, jobject g), a, b, d, e, f, g)
FWD(jint, Int, MapRTableTools, ScannerClose, "(JJJ)I", (jlong a, jlong b, jlong d), a, b, d)
FWD(jint, Int, MapRTableTools, ScannerClearOldBuffer, "(JJJ)I", (jlong a, jlong b, jlong d), a, b, d)
FWD(jlong, Long, MapRTableTools, GetScanner, "(JJ" J "MapRScan;" USER ")J", (jlong a, jlong b, jobject d, jobject e), a, b, d, e)
FWD(jlong, Long, MapRTableTools, GetBulkLoader, "(JJ[B" USER ")J", (jlong a, jlong b, jbyteArray d, jobject e), a, b, d, e)
FWD(jint, Int, MapRTableTools, BulkLoaderAppend, "(JJJ[" J "MapRPut;" USER ")I", (jlong a, jlong b, jlong d, jobjectArray e, jobject f), a, b, d, e, f)
FWD(jint, Int, MapRTableTools, BulkLoaderClose, "(JJJ)I", (jlong a, jlong b, jlong d), a, b, d)
FWD(jobject, Object, MapRTableTools, GetSchema, "(JJJ)[B", (jlong a, jlong b, jlong d), a, b, d)
FWD(jobject, Object, MapRTableTools, GetColumnFamilyName, "(JJI" ERR ")" STR, (jlong a, jlong b, jint d, jobject e), a, b, d, e)
FWD(jint, Int, MapRTableTools, GetColumnFamilyId, "(JJ" STR ERR ")I", (jlong a, jlong b, jstring d, jobject e), a, b, d, e)
