/*
 * STAND-IN for the crypto device library's header: the data type and error codes of the
 * stand-in device (smes.c), and the calls its JNI side (smes_jni.c) makes.
 */
#ifndef SMES_H
#define SMES_H

typedef struct { int size; unsigned char *value; } PKI_DATA;

/* the first 64 bytes of each field, GBK text */
typedef struct {
	char C[64], ST[64], L[64], O[64], OU[64], CN[64], MAIL[64], PMAIL[64], T[64], D[64],
		G[64], I[64], NAME[64], S[64], QUAL[64], STN[64], PW[64], ADD[64];
} st_cert_req;

enum {
	SMS_OK = 0,
	SMS_ERR_NOT_INIT = 0x1001,
	SMS_ERR_NO_DEVICE,
	SMS_ERR_HANDLE,
	SMS_ERR_PARAM,
	SMS_ERR_BUFFER,
	SMS_ERR_PIN,
	SMS_ERR_LOCKED,
	SMS_ERR_KEY,
	SMS_ERR_CRYPTO,
	SMS_ERR_VERIFY,
	SMS_ERR_CERT,
	SMS_ERR_ALG,
	SMS_ERR_FILE,
	SMS_ERR_USAGE,
};

int SMS_Initlize(void);
int SMS_Finalize(void);
int SMS_OpenDevice(int devId, void **phDevice);
int SMS_CloseDevice(void *hDevice);
int SMS_LoginDevice(void *hDevice, PKI_DATA pin);
int SMS_GetErrorDesc(void *hDevice, int nErr, char *buf, int len);
int SMS_ExportPubkey(void *hDevice, int nTypeFlag, PKI_DATA *pubkey);
int SMS_GetCodeFormat(int *format);
int SMS_GenP10(void *hDevice, int type, const st_cert_req *req, PKI_DATA pk, int nPubformat, int bModuleLE,
		PKI_DATA *p10);

#endif
