/*
 * STAND-IN for the crypto device and its vendor library (libsmes).
 *
 * This is not the device: it is a plain replacement, written from the calls the Java API makes,
 * so that the project's code can run and be tested on a machine with no device. It does the
 * cryptography for real with OpenSSL 3 (SM2 with SM3 and the default ID, SM3, SM4) and keeps all
 * of its state in memory: devices 2, 3 and 11, each with a PIN, two SM2 key pairs (0 signing,
 * 1 encryption and key agreement), a self-signed certificate per pair, a key handle table, a
 * file store and the chosen algorithms. See README.md, Modules, on `stubs/`.
 */
#include <ctype.h>
#include <iconv.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/asn1.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>
#include "smes.h"

#define SM2_ID "1234567812345678"
#define PIN_TRIES 10
#define MAX_SLOT 256
#define MAX_KEY 256

enum { K_SYM = 1, K_PUB, K_PRIV };
enum { O_KEY = 1, O_SYM, O_MD, O_MAC };

typedef struct Buf { struct Buf *next; unsigned char data[]; } Buf;
typedef struct {
	int used, kind, klen;
	unsigned char rnd[8], key[MAX_KEY];
	EVP_PKEY *pk;
} Slot;
typedef struct UkFile { struct UkFile *next; char name[128]; unsigned char *data; int len; } UkFile;
typedef struct {
	int pinlen, retries;
	unsigned char pin[64];
	EVP_PKEY *pair[2];
	X509 *cert[2];
	Slot slot[MAX_SLOT];
	UkFile *files;
	const EVP_CIPHER *cipher;
	const EVP_MD *md;
} Dev;
typedef struct Sess { struct Sess *next; Dev *dev; Buf *bufs; } Sess;
/* a key object or a context handed back by an init call */
typedef struct Obj {
	struct Obj *next;
	int kind;
	Sess *sess;
	EVP_CIPHER_CTX *cctx;
	EVP_MD_CTX *mctx;
	EVP_MAC_CTX *mac;
} Obj;

static const int DEV_IDS[] = { 2, 3, 11 };
static int g_init;
static Dev *g_dev[3];
static Sess *g_sess;
static Obj *g_obj;
static Buf *g_bufs; /* outputs of calls that take no device handle */

static const struct { int code; const char *desc; } ERRORS[] = {
	{ SMS_OK, "success" },
	{ SMS_ERR_NOT_INIT, "library not initialized" },
	{ SMS_ERR_NO_DEVICE, "device not present" },
	{ SMS_ERR_HANDLE, "invalid device handle or context" },
	{ SMS_ERR_PARAM, "invalid parameter" },
	{ SMS_ERR_BUFFER, "output buffer too small" },
	{ SMS_ERR_PIN, "wrong PIN" },
	{ SMS_ERR_LOCKED, "PIN locked" },
	{ SMS_ERR_KEY, "invalid key or key handle" },
	{ SMS_ERR_CRYPTO, "cryptographic operation failed" },
	{ SMS_ERR_VERIFY, "signature verification failed" },
	{ SMS_ERR_CERT, "certificate verification failed" },
	{ SMS_ERR_ALG, "unsupported algorithm" },
	{ SMS_ERR_FILE, "file access failed" },
	{ SMS_ERR_USAGE, "key usage not allowed" },
};

/* ---------------------------------------------------------------- sessions and outputs */

static Sess *find_sess(void *h)
{
	for (Sess *s = g_sess; s; s = s->next)
		if (s == h) return s;
	return NULL;
}

#define SESSION(h) \
	Sess *s = find_sess(h); \
	if (!s) return g_init ? SMS_ERR_HANDLE : SMS_ERR_NOT_INIT; \
	Dev *d = s->dev; \
	(void) d

#define CHECK(x) do { int r_ = (x); if (r_) return r_; } while (0)

static unsigned char *alloc_out(Sess *s, int n)
{
	Buf *b = malloc(sizeof(Buf) + (n > 0 ? n : 1));
	Buf **list = s ? &s->bufs : &g_bufs;
	b->next = *list;
	*list = b;
	return b->data;
}

static void free_bufs(Buf *b)
{
	while (b) { Buf *n = b->next; free(b); b = n; }
}

/* The output rule: no buffer, the library allocates one; a short buffer, the size needed. */
static int put(Sess *s, PKI_DATA *out, const unsigned char *data, int n)
{
	if (!out || n < 0) return SMS_ERR_PARAM;
	if (!out->value) out->value = alloc_out(s, n);
	else if (out->size < n) { out->size = n; return SMS_ERR_BUFFER; }
	if (n) memcpy(out->value, data, n);
	out->size = n;
	return SMS_OK;
}

/* put, then free the data */
static int put_free(Sess *s, PKI_DATA *out, unsigned char *data, int n)
{
	int r = put(s, out, data, n);
	OPENSSL_free(data);
	return r;
}

/* ---------------------------------------------------------------- SM2 helpers */

static EVP_PKEY *sm2_gen(void)
{
	return EVP_PKEY_Q_keygen(NULL, NULL, "SM2");
}

static EVP_PKEY *sm2_from(const unsigned char *priv, const unsigned char *pub, int publen)
{
	EVP_PKEY *pk = NULL;
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
	OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
	BIGNUM *bn = priv ? BN_bin2bn(priv, 32, NULL) : NULL;
	OSSL_PARAM_BLD_push_utf8_string(b, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0);
	OSSL_PARAM_BLD_push_octet_string(b, OSSL_PKEY_PARAM_PUB_KEY, pub, publen);
	if (bn) OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_PRIV_KEY, bn);
	OSSL_PARAM *p = OSSL_PARAM_BLD_to_param(b);
	if (EVP_PKEY_fromdata_init(c) <= 0
			|| EVP_PKEY_fromdata(c, &pk, bn ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, p) <= 0)
		pk = NULL;
	OSSL_PARAM_free(p);
	OSSL_PARAM_BLD_free(b);
	BN_free(bn);
	EVP_PKEY_CTX_free(c);
	return pk;
}

/* the public point 04||x||y */
static int sm2_point(EVP_PKEY *pk, unsigned char pub[65])
{
	size_t n = 0;
	return EVP_PKEY_get_octet_string_param(pk, OSSL_PKEY_PARAM_PUB_KEY, pub, 65, &n) && n == 65 ? 0 : -1;
}

static int sm2_scalar(EVP_PKEY *pk, unsigned char out[32])
{
	BIGNUM *bn = NULL;
	if (!EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_PRIV_KEY, &bn)) return -1;
	BN_bn2binpad(bn, out, 32);
	BN_clear_free(bn);
	return 0;
}

/* a key pair from its 32-byte scalar */
static EVP_PKEY *sm2_from_scalar(const unsigned char d[32])
{
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	EC_POINT *p = EC_POINT_new(g);
	BIGNUM *bn = BN_bin2bn(d, 32, NULL);
	unsigned char pub[65];
	EVP_PKEY *pk = NULL;
	if (EC_POINT_mul(g, p, bn, NULL, NULL, NULL)
			&& EC_POINT_point2oct(g, p, POINT_CONVERSION_UNCOMPRESSED, pub, 65, NULL) == 65)
		pk = sm2_from(d, pub, 65);
	BN_clear_free(bn);
	EC_POINT_free(p);
	EC_GROUP_free(g);
	return pk;
}

/* x coordinate of priv * pub */
static int sm2_ecdh(EVP_PKEY *priv, EVP_PKEY *pub, unsigned char x[32])
{
	unsigned char d[32], pt[65];
	if (sm2_scalar(priv, d) || sm2_point(pub, pt)) return -1;
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	EC_POINT *p = EC_POINT_new(g), *r = EC_POINT_new(g);
	BIGNUM *bn = BN_bin2bn(d, 32, NULL), *bx = BN_new();
	int ok = EC_POINT_oct2point(g, p, pt, 65, NULL) && EC_POINT_mul(g, r, NULL, p, bn, NULL)
		&& EC_POINT_get_affine_coordinates(g, r, bx, NULL, NULL) && BN_bn2binpad(bx, x, 32) == 32;
	BN_clear_free(bn);
	BN_free(bx);
	EC_POINT_free(p);
	EC_POINT_free(r);
	EC_GROUP_free(g);
	OPENSSL_cleanse(d, 32);
	return ok ? 0 : -1;
}

static int der_pub(EVP_PKEY *pk, unsigned char **der)
{
	*der = NULL;
	return i2d_PUBKEY(pk, der);
}

static EVP_PKEY *parse_pub(const unsigned char *p, int n)
{
	return n > 0 ? d2i_PUBKEY(NULL, &p, n) : NULL;
}

/* SM2 encryption; the ciphertext is C1||C3||C2 (97 + n bytes) */
static int sm2_enc(EVP_PKEY *pk, const unsigned char *in, int n, unsigned char **out, int *olen)
{
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(pk, NULL);
	size_t dl = 0;
	unsigned char *der = NULL;
	int r = -1;
	if (c && EVP_PKEY_encrypt_init(c) > 0 && EVP_PKEY_encrypt(c, NULL, &dl, in, n) > 0
			&& (der = OPENSSL_malloc(dl)) && EVP_PKEY_encrypt(c, der, &dl, in, n) > 0) {
		const unsigned char *p = der;
		STACK_OF(ASN1_TYPE) *sk = d2i_ASN1_SEQUENCE_ANY(NULL, &p, dl);
		if (sk && sk_ASN1_TYPE_num(sk) == 4) {
			unsigned char *o = OPENSSL_malloc(97 + n);
			o[0] = 4;
			for (int i = 0; i < 2; i++) {
				BIGNUM *bn = ASN1_INTEGER_to_BN(sk_ASN1_TYPE_value(sk, i)->value.integer, NULL);
				BN_bn2binpad(bn, o + 1 + 32 * i, 32);
				BN_free(bn);
			}
			ASN1_OCTET_STRING *h = sk_ASN1_TYPE_value(sk, 2)->value.octet_string;
			ASN1_OCTET_STRING *ct = sk_ASN1_TYPE_value(sk, 3)->value.octet_string;
			if (ASN1_STRING_length(h) == 32 && ASN1_STRING_length(ct) == n) {
				memcpy(o + 65, ASN1_STRING_get0_data(h), 32);
				memcpy(o + 97, ASN1_STRING_get0_data(ct), n);
				*out = o;
				*olen = 97 + n;
				r = 0;
			} else OPENSSL_free(o);
		}
		sk_ASN1_TYPE_pop_free(sk, ASN1_TYPE_free);
	}
	OPENSSL_free(der);
	EVP_PKEY_CTX_free(c);
	return r;
}

static void seq_add(STACK_OF(ASN1_TYPE) *sk, int type, void *value)
{
	ASN1_TYPE *t = ASN1_TYPE_new();
	ASN1_TYPE_set(t, type, value);
	sk_ASN1_TYPE_push(sk, t);
}

static int sm2_dec(EVP_PKEY *pk, const unsigned char *in, int n, unsigned char **out, int *olen)
{
	if (!pk || n < 97 || in[0] != 4) return -1;
	STACK_OF(ASN1_TYPE) *sk = sk_ASN1_TYPE_new_null();
	for (int i = 0; i < 2; i++) {
		BIGNUM *bn = BN_bin2bn(in + 1 + 32 * i, 32, NULL);
		seq_add(sk, V_ASN1_INTEGER, BN_to_ASN1_INTEGER(bn, NULL));
		BN_free(bn);
	}
	for (int i = 0; i < 2; i++) {
		ASN1_OCTET_STRING *os = ASN1_OCTET_STRING_new();
		ASN1_OCTET_STRING_set(os, i ? in + 97 : in + 65, i ? n - 97 : 32);
		seq_add(sk, V_ASN1_OCTET_STRING, os);
	}
	unsigned char *der = NULL;
	int dl = i2d_ASN1_SEQUENCE_ANY(sk, &der);
	sk_ASN1_TYPE_pop_free(sk, ASN1_TYPE_free);
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(pk, NULL);
	size_t ol = n;
	unsigned char *o = OPENSSL_malloc(n);
	int r = -1;
	if (dl > 0 && c && EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, o, &ol, der, dl) > 0) {
		*out = o;
		*olen = (int) ol;
		r = 0;
	} else OPENSSL_free(o);
	OPENSSL_free(der);
	EVP_PKEY_CTX_free(c);
	return r;
}

static int sm2_sign(EVP_PKEY *pk, const PKI_DATA *in, PKI_DATA *out, Sess *s)
{
	EVP_MD_CTX *m = EVP_MD_CTX_new();
	EVP_PKEY_CTX *pc = NULL;
	unsigned char sig[128];
	size_t sl = sizeof sig;
	int ok = EVP_DigestSignInit_ex(m, &pc, "SM3", NULL, NULL, pk, NULL) > 0
		&& EVP_PKEY_CTX_set1_id(pc, SM2_ID, 16) > 0
		&& EVP_DigestSign(m, sig, &sl, in->value, in->size) > 0;
	EVP_MD_CTX_free(m);
	return ok ? put(s, out, sig, (int) sl) : SMS_ERR_CRYPTO;
}

static int sm2_verify(EVP_PKEY *pk, const PKI_DATA *src, const PKI_DATA *sig)
{
	EVP_MD_CTX *m = EVP_MD_CTX_new();
	EVP_PKEY_CTX *pc = NULL;
	int ok = EVP_DigestVerifyInit_ex(m, &pc, "SM3", NULL, NULL, pk, NULL) > 0
		&& EVP_PKEY_CTX_set1_id(pc, SM2_ID, 16) > 0
		&& EVP_DigestVerify(m, sig->value, sig->size, src->value, src->size) > 0;
	EVP_MD_CTX_free(m);
	return ok ? SMS_OK : SMS_ERR_VERIFY;
}

/* ---------------------------------------------------------------- devices and key handles */

static X509 *self_signed(EVP_PKEY *pk, int devId, int usage)
{
	X509 *x = X509_new();
	char cn[64];
	snprintf(cn, sizeof cn, "SMES stand-in device %d %s", devId, usage ? "enc" : "sign");
	X509_set_version(x, 2);
	BIGNUM *bn = BN_new();
	BN_rand(bn, 63, BN_RAND_TOP_ONE, BN_RAND_BOTTOM_ANY);
	BN_to_ASN1_INTEGER(bn, X509_get_serialNumber(x));
	BN_free(bn);
	X509_gmtime_adj(X509_getm_notBefore(x), 0);
	X509_gmtime_adj(X509_getm_notAfter(x), 3650L * 24 * 3600);
	X509_NAME *n = X509_get_subject_name(x);
	X509_NAME_add_entry_by_txt(n, "CN", MBSTRING_UTF8, (unsigned char *) cn, -1, -1, 0);
	X509_set_issuer_name(x, n);
	X509_set_pubkey(x, pk);
	X509_sign(x, pk, EVP_sm3());
	return x;
}

static Dev *dev_get(int id)
{
	for (int i = 0; i < 3; i++) {
		if (DEV_IDS[i] != id) continue;
		if (!g_dev[i]) {
			Dev *d = calloc(1, sizeof(Dev));
			d->pinlen = 8;
			memcpy(d->pin, "11111111", 8);
			d->retries = PIN_TRIES;
			for (int k = 0; k < 2; k++) {
				d->pair[k] = sm2_gen();
				d->cert[k] = self_signed(d->pair[k], id, k);
			}
			d->cipher = EVP_sm4_ecb();
			d->md = EVP_sm3();
			g_dev[i] = d;
		}
		return g_dev[i];
	}
	return NULL;
}

static void dev_free(Dev *d)
{
	for (int k = 0; k < 2; k++) {
		EVP_PKEY_free(d->pair[k]);
		X509_free(d->cert[k]);
	}
	for (int i = 0; i < MAX_SLOT; i++) EVP_PKEY_free(d->slot[i].pk);
	for (UkFile *f = d->files, *n; f; f = n) { n = f->next; free(f->data); free(f); }
	OPENSSL_cleanse(d, sizeof *d);
	free(d);
}

static Slot *slot_of(Dev *d, const PKI_DATA *h)
{
	if (!h || h->size != 16 || !h->value || memcmp(h->value, "HNDL", 4)) return NULL;
	const unsigned char *v = h->value;
	unsigned idx = ((unsigned) v[4] << 24) | (v[5] << 16) | (v[6] << 8) | v[7];
	if (idx >= MAX_SLOT || !d->slot[idx].used || memcmp(d->slot[idx].rnd, v + 8, 8)) return NULL;
	return &d->slot[idx];
}

/* a new handle holding a key (the slot takes the EVP_PKEY reference) */
static int new_slot(Sess *s, int kind, const unsigned char *key, int klen, EVP_PKEY *pk, PKI_DATA *out)
{
	Dev *d = s->dev;
	for (int i = 0; i < MAX_SLOT; i++) {
		Slot *sl = &d->slot[i];
		if (sl->used) continue;
		sl->used = 1;
		sl->kind = kind;
		sl->klen = klen;
		if (klen) memcpy(sl->key, key, klen);
		sl->pk = pk;
		RAND_bytes(sl->rnd, 8);
		unsigned char h[16] = { 'H', 'N', 'D', 'L', i >> 24, i >> 16, i >> 8, i };
		memcpy(h + 8, sl->rnd, 8);
		int r = put(s, out, h, 16);
		if (r) { sl->used = 0; sl->pk = NULL; EVP_PKEY_free(pk); }
		return r;
	}
	EVP_PKEY_free(pk);
	return SMS_ERR_KEY;
}

/* A symmetric or HMAC key: type 2 a handle, 1 wrapped under pair 1 or 0, 0 raw, -1 any of them. */
static int read_key(Dev *d, const PKI_DATA *k, int type, unsigned char *key, int *klen)
{
	Slot *sl = slot_of(d, k);
	if (type == -1 || type == 2) {
		if (sl && sl->kind == K_SYM) {
			memcpy(key, sl->key, sl->klen);
			*klen = sl->klen;
			return SMS_OK;
		}
		if (type == 2 || (k->size == 16 && !memcmp(k->value, "HNDL", 4))) return SMS_ERR_KEY;
	}
	if (type == -1 || type == 1) {
		for (int p = 1; p >= 0; p--) {
			unsigned char *o;
			int ol;
			if (sm2_dec(d->pair[p], k->value, k->size, &o, &ol) == 0) {
				int ok = ol > 0 && ol <= MAX_KEY;
				if (ok) memcpy(key, o, ol);
				*klen = ol;
				OPENSSL_clear_free(o, ol);
				return ok ? SMS_OK : SMS_ERR_KEY;
			}
		}
		if (type == 1) return SMS_ERR_KEY;
	}
	if (type < -1 || type > 2 || k->size <= 0 || k->size > MAX_KEY) return SMS_ERR_KEY;
	memcpy(key, k->value, k->size);
	*klen = k->size;
	return SMS_OK;
}

/* a public key: a handle holding one, or DER SubjectPublicKeyInfo; the caller frees it */
static EVP_PKEY *read_pub(Dev *d, const PKI_DATA *k)
{
	Slot *sl = slot_of(d, k);
	if (sl && sl->pk) {
		EVP_PKEY_up_ref(sl->pk);
		return sl->pk;
	}
	return parse_pub(k->value, k->size);
}

/* the device pair whose key k is, or -1 */
static int pair_of(Dev *d, EVP_PKEY *k)
{
	return !k ? -1 : EVP_PKEY_eq(k, d->pair[0]) == 1 ? 0 : EVP_PKEY_eq(k, d->pair[1]) == 1 ? 1 : -1;
}

static EVP_PKEY *priv_handle(Dev *d, const PKI_DATA *k)
{
	Slot *sl = slot_of(d, k);
	return sl && sl->kind == K_PRIV ? sl->pk : NULL;
}

/* ---------------------------------------------------------------- symmetric helpers */

static EVP_CIPHER_CTX *cipher_ctx(Dev *d, const unsigned char *key, int klen, int enc)
{
	if (klen != EVP_CIPHER_get_key_length(d->cipher)) return NULL;
	unsigned char iv[EVP_MAX_IV_LENGTH] = { 0 };
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	if (EVP_CipherInit_ex(c, d->cipher, NULL, key, iv, enc) <= 0) {
		EVP_CIPHER_CTX_free(c);
		return NULL;
	}
	return c;
}

/* runs data through a cipher context, with the final block when fin is set */
static int cipher_run(EVP_CIPHER_CTX *c, const unsigned char *in, int n, int fin, unsigned char **out, int *olen)
{
	unsigned char *o = OPENSSL_malloc(n + 2 * EVP_MAX_BLOCK_LENGTH);
	int l1 = 0, l2 = 0;
	if (EVP_CipherUpdate(c, o, &l1, in, n) <= 0 || (fin && EVP_CipherFinal_ex(c, o + l1, &l2) <= 0)) {
		OPENSSL_free(o);
		return SMS_ERR_CRYPTO;
	}
	*out = o;
	*olen = l1 + l2;
	return SMS_OK;
}

static int cipher_once(Dev *d, const unsigned char *key, int klen, int enc, const unsigned char *in, int n,
		unsigned char **out, int *olen)
{
	EVP_CIPHER_CTX *c = cipher_ctx(d, key, klen, enc);
	if (!c) return SMS_ERR_KEY;
	int r = cipher_run(c, in, n, 1, out, olen);
	EVP_CIPHER_CTX_free(c);
	return r;
}

static EVP_MAC_CTX *mac_ctx(Dev *d, const unsigned char *key, int klen)
{
	EVP_MAC *mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
	EVP_MAC_CTX *c = EVP_MAC_CTX_new(mac);
	OSSL_PARAM p[] = {
		OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *) EVP_MD_get0_name(d->md), 0),
		OSSL_PARAM_construct_end()
	};
	EVP_MAC_free(mac);
	if (EVP_MAC_init(c, key, klen, p) <= 0) {
		EVP_MAC_CTX_free(c);
		return NULL;
	}
	return c;
}

static int mac_final(Sess *s, EVP_MAC_CTX *c, const PKI_DATA *in, PKI_DATA *out)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	size_t ml = 0;
	if (EVP_MAC_update(c, in->value, in->size) <= 0 || EVP_MAC_final(c, md, &ml, sizeof md) <= 0)
		return SMS_ERR_CRYPTO;
	return put(s, out, md, (int) ml);
}

/* ---------------------------------------------------------------- objects handed back by init calls */

static Obj *obj_new(Sess *s, int kind)
{
	Obj *o = calloc(1, sizeof(Obj));
	o->kind = kind;
	o->sess = s;
	o->next = g_obj;
	g_obj = o;
	return o;
}

static Obj *obj_find(Sess *s, void *p, int kind)
{
	for (Obj *o = g_obj; o; o = o->next)
		if (o == p && o->kind == kind && o->sess == s) return o;
	return NULL;
}

static void obj_free(Obj *o)
{
	for (Obj **pp = &g_obj; *pp; pp = &(*pp)->next) {
		if (*pp != o) continue;
		*pp = o->next;
		EVP_CIPHER_CTX_free(o->cctx);
		EVP_MD_CTX_free(o->mctx);
		EVP_MAC_CTX_free(o->mac);
		OPENSSL_cleanse(o, sizeof *o);
		free(o);
		return;
	}
}

static void obj_free_sess(Sess *s)
{
	for (Obj *o = g_obj, *n; o; o = n) {
		n = o->next;
		if (!s || o->sess == s) obj_free(o);
	}
}

/* ---------------------------------------------------------------- library and session */

int SMS_Initlize(void)
{
	g_init = 1;
	return SMS_OK;
}

int SMS_Finalize(void)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	obj_free_sess(NULL);
	while (g_sess) {
		Sess *n = g_sess->next;
		free_bufs(g_sess->bufs);
		free(g_sess);
		g_sess = n;
	}
	for (int i = 0; i < 3; i++) {
		if (g_dev[i]) dev_free(g_dev[i]);
		g_dev[i] = NULL;
	}
	free_bufs(g_bufs);
	g_bufs = NULL;
	g_init = 0;
	return SMS_OK;
}

int SMS_IsDevIn(int devId)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	for (int i = 0; i < 3; i++)
		if (DEV_IDS[i] == devId) return SMS_OK;
	return SMS_ERR_NO_DEVICE;
}

int SMS_OpenDevice(int devId, void **phDevice)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	if (!phDevice) return SMS_ERR_PARAM;
	Dev *d = dev_get(devId);
	if (!d) return SMS_ERR_NO_DEVICE;
	Sess *s = calloc(1, sizeof(Sess));
	s->dev = d;
	s->next = g_sess;
	g_sess = s;
	*phDevice = s;
	return SMS_OK;
}

int SMS_CloseDevice(void *hDevice)
{
	SESSION(hDevice);
	obj_free_sess(s);
	for (Sess **pp = &g_sess; *pp; pp = &(*pp)->next)
		if (*pp == s) { *pp = s->next; break; }
	free_bufs(s->bufs);
	free(s);
	return SMS_OK;
}

static int check_pin(Dev *d, const unsigned char *pin, int len)
{
	if (d->retries <= 0) return SMS_ERR_LOCKED;
	if (!pin || len != d->pinlen || memcmp(pin, d->pin, len)) {
		d->retries--;
		return d->retries ? SMS_ERR_PIN : SMS_ERR_LOCKED;
	}
	d->retries = PIN_TRIES;
	return SMS_OK;
}

int SMS_LoginDevice(void *hDevice, PKI_DATA pin)
{
	SESSION(hDevice);
	return check_pin(d, pin.value, pin.size);
}

int SMS_LoginDevice_withApp(void *hDevice, PKI_DATA appName, PKI_DATA pin)
{
	SESSION(hDevice);
	if (appName.size <= 0) return SMS_ERR_PARAM;
	return check_pin(d, pin.value, pin.size);
}

int SMS_LoginUsbKey(void *hDevice, const unsigned char *container, int containerLen, const unsigned char *pin, int pinLen)
{
	SESSION(hDevice);
	if (!container || containerLen <= 0) return SMS_ERR_PARAM;
	return check_pin(d, pin, pinLen);
}

int SMS_ModifyPin(void *hDevice, PKI_DATA oldPin, PKI_DATA newPin)
{
	SESSION(hDevice);
	if (newPin.size <= 0 || newPin.size > (int) sizeof d->pin) return SMS_ERR_PARAM;
	CHECK(check_pin(d, oldPin.value, oldPin.size));
	memcpy(d->pin, newPin.value, newPin.size);
	d->pinlen = newPin.size;
	return SMS_OK;
}

int SMS_UK_getRetryCount(void *hDevice, int *pLeftTime)
{
	SESSION(hDevice);
	if (!pLeftTime) return SMS_ERR_PARAM;
	*pLeftTime = d->retries;
	return SMS_OK;
}

/* Answers every code, a negative one as its positive, whatever the handle, so that a caller can
 * always build its message. */
int SMS_GetErrorDesc(void *hDevice, int nErr, char *buf, int len)
{
	(void) hDevice;
	if (!buf || len <= 0) return SMS_ERR_PARAM;
	for (size_t i = 0; i < sizeof ERRORS / sizeof ERRORS[0]; i++)
		if (ERRORS[i].code == nErr || -ERRORS[i].code == nErr) {
			snprintf(buf, len, "%s", ERRORS[i].desc);
			return SMS_OK;
		}
	snprintf(buf, len, "unknown error %d", nErr);
	return SMS_OK;
}

/* ---------------------------------------------------------------- keys, random, Base64 */

int SMS_ExportPubkey(void *hDevice, int nTypeFlag, PKI_DATA *pubkey)
{
	SESSION(hDevice);
	if (nTypeFlag != 0 && nTypeFlag != 1) return SMS_ERR_PARAM;
	unsigned char *der;
	int n = der_pub(d->pair[nTypeFlag], &der);
	return put_free(s, pubkey, der, n);
}

/* 16/17: pair 0's private/public key, 18/19: pair 1's */
int SMS_GetKeyHandle(void *hDevice, int nKeyFlag, PKI_DATA *hKey)
{
	SESSION(hDevice);
	if (nKeyFlag < 16 || nKeyFlag > 19) return SMS_ERR_PARAM;
	EVP_PKEY *pk = d->pair[(nKeyFlag - 16) / 2];
	EVP_PKEY_up_ref(pk);
	return new_slot(s, nKeyFlag % 2 ? K_PUB : K_PRIV, NULL, 0, pk, hKey);
}

int SMS_FreeKeyHandle(void *hDevice, int bPersistent, PKI_DATA *hKey)
{
	SESSION(hDevice);
	(void) bPersistent;
	Slot *sl = slot_of(d, hKey);
	if (!sl) return SMS_ERR_KEY;
	EVP_PKEY_free(sl->pk);
	OPENSSL_cleanse(sl, sizeof *sl);
	return SMS_OK;
}

int SMS_ImportHMACKey(void *hDevice, int nKeyType, PKI_DATA key, PKI_DATA *hKey)
{
	SESSION(hDevice);
	unsigned char k[MAX_KEY];
	int kl;
	CHECK(read_key(d, &key, nKeyType, k, &kl));
	return new_slot(s, K_SYM, k, kl, NULL, hKey);
}

int SMS_GenRandom(void *hDevice, int len, PKI_DATA *random)
{
	SESSION(hDevice);
	if (len < 0) return SMS_ERR_PARAM;
	unsigned char *r = OPENSSL_malloc(len ? len : 1);
	RAND_bytes(r, len);
	return put_free(s, random, r, len);
}

/* puts the Base64 text of data, with no line breaks */
static int put_b64(Sess *s, PKI_DATA *out, const unsigned char *data, int n)
{
	unsigned char *o = OPENSSL_malloc(4 * ((n + 2) / 3) + 1);
	return put_free(s, out, o, EVP_EncodeBlock(o, data, n));
}

int SMS_Base64Encode(PKI_DATA in, PKI_DATA *out)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	return put_b64(NULL, out, in.value, in.size);
}

static int b64_decode(const unsigned char *in, int n, unsigned char **out)
{
	while (n > 0 && isspace(in[n - 1])) n--;
	if (n % 4) return -1;
	unsigned char *o = OPENSSL_malloc(n / 4 * 3 + 1);
	int l = EVP_DecodeBlock(o, in, n);
	if (l < 0) { OPENSSL_free(o); return -1; }
	for (int i = n - 1; i >= n - 2 && i >= 0 && in[i] == '='; i--) l--;
	*out = o;
	return l;
}

int SMS_Base64Decode(PKI_DATA in, PKI_DATA *out)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	unsigned char *o;
	int n = b64_decode(in.value, in.size, &o);
	return n < 0 ? SMS_ERR_PARAM : put_free(NULL, out, o, n);
}

/* ---------------------------------------------------------------- digest and HMAC */

int SMS_Digest(void *hDevice, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int ml = 0;
	if (!EVP_Digest(in.value, in.size, md, &ml, d->md, NULL)) return SMS_ERR_CRYPTO;
	return put(s, out, md, ml);
}

int SMS_DigestInit(void *hDevice, void **ppContext)
{
	SESSION(hDevice);
	if (!ppContext) return SMS_ERR_PARAM;
	Obj *o = obj_new(s, O_MD);
	o->mctx = EVP_MD_CTX_new();
	EVP_DigestInit_ex(o->mctx, d->md, NULL);
	*ppContext = o;
	return SMS_OK;
}

int SMS_DigestUpdate(void *hDevice, void *pContext, PKI_DATA in)
{
	SESSION(hDevice);
	Obj *o = obj_find(s, pContext, O_MD);
	if (!o) return SMS_ERR_HANDLE;
	return EVP_DigestUpdate(o->mctx, in.value, in.size) ? SMS_OK : SMS_ERR_CRYPTO;
}

int SMS_DigestFinal(void *hDevice, void *pContext, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	Obj *o = obj_find(s, pContext, O_MD);
	if (!o) return SMS_ERR_HANDLE;
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int ml = 0;
	int ok = EVP_DigestUpdate(o->mctx, in.value, in.size) && EVP_DigestFinal_ex(o->mctx, md, &ml);
	obj_free(o);
	return ok ? put(s, out, md, ml) : SMS_ERR_CRYPTO;
}

int SMS_HMAC_withKeyType(void *hDevice, int keyType, PKI_DATA key, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	unsigned char k[MAX_KEY];
	int kl;
	CHECK(read_key(d, &key, keyType, k, &kl));
	EVP_MAC_CTX *c = mac_ctx(d, k, kl);
	if (!c) return SMS_ERR_KEY;
	int r = mac_final(s, c, &in, out);
	EVP_MAC_CTX_free(c);
	return r;
}

int SMS_HMAC(void *hDevice, PKI_DATA key, PKI_DATA in, PKI_DATA *out)
{
	return SMS_HMAC_withKeyType(hDevice, -1, key, in, out);
}

int SMS_HMACInit(void *hDevice, PKI_DATA key, void **ppContext)
{
	SESSION(hDevice);
	unsigned char k[MAX_KEY];
	int kl;
	if (!ppContext) return SMS_ERR_PARAM;
	CHECK(read_key(d, &key, -1, k, &kl));
	EVP_MAC_CTX *c = mac_ctx(d, k, kl);
	if (!c) return SMS_ERR_KEY;
	Obj *o = obj_new(s, O_MAC);
	o->mac = c;
	*ppContext = o;
	return SMS_OK;
}

int SMS_HMACUpdate(void *hDevice, void *pContext, PKI_DATA in)
{
	SESSION(hDevice);
	Obj *o = obj_find(s, pContext, O_MAC);
	if (!o) return SMS_ERR_HANDLE;
	return EVP_MAC_update(o->mac, in.value, in.size) > 0 ? SMS_OK : SMS_ERR_CRYPTO;
}

int SMS_HMACFinal(void *hDevice, void *pContext, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	Obj *o = obj_find(s, pContext, O_MAC);
	if (!o) return SMS_ERR_HANDLE;
	int r = mac_final(s, o->mac, &in, out);
	obj_free(o);
	return r;
}

/* ---------------------------------------------------------------- symmetric ciphers */

static int sym_once(void *hDevice, int enc, PKI_DATA key, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	unsigned char k[MAX_KEY], *o;
	int kl, ol;
	CHECK(read_key(d, &key, -1, k, &kl));
	CHECK(cipher_once(d, k, kl, enc, in.value, in.size, &o, &ol));
	return put_free(s, out, o, ol);
}

int SMS_SymEncrypt(void *hDevice, PKI_DATA key, PKI_DATA in, PKI_DATA *out)
{
	return sym_once(hDevice, 1, key, in, out);
}

int SMS_SymDecrypt(void *hDevice, PKI_DATA key, PKI_DATA in, PKI_DATA *out)
{
	return sym_once(hDevice, 0, key, in, out);
}

/* a key object and a cipher context, handed back through the two pointers */
static int sym_init(Sess *s, const unsigned char *k, int kl, int enc, void **phKey, void **ppContext)
{
	if (!phKey || !ppContext) return SMS_ERR_PARAM;
	EVP_CIPHER_CTX *c = cipher_ctx(s->dev, k, kl, enc);
	if (!c) return SMS_ERR_KEY;
	Obj *ko = obj_new(s, O_KEY), *co = obj_new(s, O_SYM);
	co->cctx = c;
	*phKey = ko;
	*ppContext = co;
	return SMS_OK;
}

static int sym_init_key(void *hDevice, int enc, PKI_DATA key, void **phKey, void **ppContext)
{
	SESSION(hDevice);
	unsigned char k[MAX_KEY];
	int kl;
	CHECK(read_key(d, &key, -1, k, &kl));
	return sym_init(s, k, kl, enc, phKey, ppContext);
}

static int sym_step(void *hDevice, int enc, int fin, void *hKey, void *pContext, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	Obj *ko = obj_find(s, hKey, O_KEY), *co = obj_find(s, pContext, O_SYM);
	if (!ko || !co || EVP_CIPHER_CTX_is_encrypting(co->cctx) != enc) return SMS_ERR_HANDLE;
	unsigned char *o;
	int ol, r = cipher_run(co->cctx, in.value, in.size, fin, &o, &ol);
	if (fin) { obj_free(ko); obj_free(co); }
	return r ? r : put_free(s, out, o, ol);
}

int SMS_SymEncryptInit(void *hDevice, PKI_DATA key, void **phKey, void **ppContext)
{
	return sym_init_key(hDevice, 1, key, phKey, ppContext);
}

int SMS_SymDecyrptInit(void *hDevice, PKI_DATA key, void **phKey, void **ppContext)
{
	return sym_init_key(hDevice, 0, key, phKey, ppContext);
}

int SMS_SymEncryptUpate(void *hDevice, void *hKey, void *pContext, PKI_DATA in, PKI_DATA *out)
{
	return sym_step(hDevice, 1, 0, hKey, pContext, in, out);
}

int SMS_SymEncryptFinal(void *hDevice, void *hKey, void *pContext, PKI_DATA in, PKI_DATA *out)
{
	return sym_step(hDevice, 1, 1, hKey, pContext, in, out);
}

int SMS_SymDecryptUpate(void *hDevice, void *hKey, void *pContext, PKI_DATA in, PKI_DATA *out)
{
	return sym_step(hDevice, 0, 0, hKey, pContext, in, out);
}

int SMS_SymDecryptFinal(void *hDevice, void *hKey, void *pContext, PKI_DATA in, PKI_DATA *out)
{
	return sym_step(hDevice, 0, 1, hKey, pContext, in, out);
}

/* a key of any length wrapped (SM2 ciphertext) under a public key */
static int wrap_key(Sess *s, EVP_PKEY *pk, const unsigned char *k, int kl, PKI_DATA *out)
{
	unsigned char *o;
	int ol;
	if (sm2_enc(pk, k, kl, &o, &ol)) return SMS_ERR_CRYPTO;
	return put_free(s, out, o, ol);
}

int SMS_GenKey_withType(void *hDevice, int genKeyType, PKI_DATA prot, PKI_DATA *key)
{
	SESSION(hDevice);
	if (genKeyType < 1 || genKeyType > 3) return SMS_ERR_PARAM;
	EVP_PKEY *pk = prot.size > 0 ? read_pub(d, &prot) : (EVP_PKEY_up_ref(d->pair[1]), d->pair[1]);
	if (!pk) return SMS_ERR_KEY;
	unsigned char k[16];
	RAND_bytes(k, 16);
	int r = wrap_key(s, pk, k, 16, key);
	EVP_PKEY_free(pk);
	return r;
}

int SMS_GenKey(void *hDevice, PKI_DATA *key)
{
	PKI_DATA none = { 0, NULL };
	return SMS_GenKey_withType(hDevice, 1, none, key);
}

int SMS_TranKey(void *hDevice, PKI_DATA transferingKey, PKI_DATA key, PKI_DATA *wrappedKey)
{
	SESSION(hDevice);
	unsigned char k[MAX_KEY];
	int kl;
	CHECK(read_key(d, &key, -1, k, &kl));
	EVP_PKEY *pk = read_pub(d, &transferingKey);
	if (!pk) return SMS_ERR_KEY;
	int r = wrap_key(s, pk, k, kl, wrappedKey);
	EVP_PKEY_free(pk);
	return r;
}

static int oid_is(const PKI_DATA *oid, const char *text)
{
	size_t n = strnlen((const char *) oid->value, oid->size);
	return n == strlen(text) && !memcmp(oid->value, text, n);
}

/* type 1 the cipher, type 2 the digest, each by its OID in dotted text */
int SMS_SetAlg(void *hDevice, int setalgType, PKI_DATA oid)
{
	SESSION(hDevice);
	if (oid.size <= 0) return SMS_ERR_PARAM;
	if (setalgType == 1 && oid_is(&oid, "1.2.156.10197.1.104.1")) d->cipher = EVP_sm4_ecb();
	else if (setalgType == 1 && oid_is(&oid, "1.2.156.10197.1.104.2")) d->cipher = EVP_sm4_cbc();
	else if (setalgType == 2 && oid_is(&oid, "1.2.156.10197.1.401")) d->md = EVP_sm3();
	else if (setalgType == 2 && oid_is(&oid, "2.16.840.1.101.3.4.2.1")) d->md = EVP_sha256();
	else return SMS_ERR_ALG;
	return SMS_OK;
}

/* 0: public keys are DER SubjectPublicKeyInfo */
int SMS_GetCodeFormat(int *format)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	if (!format) return SMS_ERR_PARAM;
	*format = 0;
	return SMS_OK;
}

/* ---------------------------------------------------------------- files and transforms */

static int file_read(const char *path, unsigned char **data, int *len)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (!f) return SMS_ERR_FILE;
	unsigned char *p = NULL;
	long n = fseek(f, 0, SEEK_END) ? -1 : ftell(f);
	int ok = n >= 0 && !fseek(f, 0, SEEK_SET) && (p = OPENSSL_malloc(n > 0 ? n : 1))
		&& (long) fread(p, 1, n, f) == n;
	fclose(f);
	if (!ok) {
		OPENSSL_free(p);
		return SMS_ERR_FILE;
	}
	*data = p;
	*len = (int) n;
	return SMS_OK;
}

static int file_write(const char *path, const unsigned char *data, int len)
{
	FILE *f = path ? fopen(path, "wb") : NULL;
	if (!f) return SMS_ERR_FILE;
	int ok = (int) fwrite(data, 1, len, f) == len;
	return fclose(f) == 0 && ok ? SMS_OK : SMS_ERR_FILE;
}

int SMS_ConvertFileProtect(void *hDevice, int transMode, PKI_DATA key, const char *inFile, const char *outFile)
{
	SESSION(hDevice);
	if (transMode != 0 && transMode != 1) return SMS_ERR_PARAM;
	unsigned char k[MAX_KEY], *in, *o;
	int kl, n, ol;
	CHECK(read_key(d, &key, -1, k, &kl));
	CHECK(file_read(inFile, &in, &n));
	int r = cipher_once(d, k, kl, transMode, in, n, &o, &ol);
	OPENSSL_free(in);
	if (r) return r;
	r = file_write(outFile, o, ol);
	OPENSSL_free(o);
	return r;
}

int SMS_FileEncrypt(void *hDevice, PKI_DATA key, const char *inFile, const char *outFile)
{
	return SMS_ConvertFileProtect(hDevice, 1, key, inFile, outFile);
}

/* mode 0 decrypts with the old key and encrypts with the new one, mode 1 the other way */
int SMS_SymTransform(void *hDevice, int transMode, PKI_DATA oldKey, PKI_DATA newKey, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	if (transMode != 0 && transMode != 1) return SMS_ERR_PARAM;
	unsigned char ko[MAX_KEY], kn[MAX_KEY], *plain, *o;
	int klo, kln, pl, ol;
	CHECK(read_key(d, &oldKey, -1, ko, &klo));
	CHECK(read_key(d, &newKey, -1, kn, &kln));
	CHECK(cipher_once(d, transMode ? kn : ko, transMode ? kln : klo, 0, in.value, in.size, &plain, &pl));
	int r = cipher_once(d, transMode ? ko : kn, transMode ? klo : kln, 1, plain, pl, &o, &ol);
	OPENSSL_clear_free(plain, pl);
	return r ? r : put_free(s, out, o, ol);
}

int SMS_SymTransformInit(void *hDevice, int transMode, PKI_DATA oldKey, PKI_DATA newKey,
		void **phOldKey, void **ppOldContext, void **phNewKey, void **ppNewContext)
{
	SESSION(hDevice);
	if (transMode != 0 && transMode != 1) return SMS_ERR_PARAM;
	unsigned char ko[MAX_KEY], kn[MAX_KEY];
	int klo, kln;
	CHECK(read_key(d, &oldKey, -1, ko, &klo));
	CHECK(read_key(d, &newKey, -1, kn, &kln));
	CHECK(sym_init(s, ko, klo, transMode, phOldKey, ppOldContext));
	int r = sym_init(s, kn, kln, !transMode, phNewKey, ppNewContext);
	if (r) { obj_free(*phOldKey); obj_free(*ppOldContext); }
	return r;
}

/* the decrypting context runs first, its output goes through the encrypting one */
static int transform_step(void *hDevice, int fin, void *hOldKey, void *pOldContext, void *hNewKey,
		void *pNewContext, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	Obj *ko = obj_find(s, hOldKey, O_KEY), *co = obj_find(s, pOldContext, O_SYM);
	Obj *kn = obj_find(s, hNewKey, O_KEY), *cn = obj_find(s, pNewContext, O_SYM);
	if (!ko || !co || !kn || !cn) return SMS_ERR_HANDLE;
	Obj *dec = EVP_CIPHER_CTX_is_encrypting(co->cctx) ? cn : co, *enc = dec == co ? cn : co;
	unsigned char *plain, *o = NULL;
	int pl, ol = 0, r = cipher_run(dec->cctx, in.value, in.size, fin, &plain, &pl);
	if (!r) {
		r = cipher_run(enc->cctx, plain, pl, fin, &o, &ol);
		OPENSSL_clear_free(plain, pl);
	}
	if (fin) { obj_free(ko); obj_free(co); obj_free(kn); obj_free(cn); }
	return r ? r : put_free(s, out, o, ol);
}

int SMS_SymTransformUpdate(void *hDevice, void *hOldKey, void *pOldContext, void *hNewKey, void *pNewContext,
		PKI_DATA in, PKI_DATA *out)
{
	return transform_step(hDevice, 0, hOldKey, pOldContext, hNewKey, pNewContext, in, out);
}

int SMS_SymTransformFinal(void *hDevice, void *hOldKey, void *pOldContext, void *hNewKey, void *pNewContext,
		PKI_DATA in, PKI_DATA *out)
{
	return transform_step(hDevice, 1, hOldKey, pOldContext, hNewKey, pNewContext, in, out);
}

/* ---------------------------------------------------------------- asymmetric encryption and signatures */

int SMS_AsymEncrypt(void *hDevice, PKI_DATA pk, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	EVP_PKEY *k = read_pub(d, &pk);
	if (!k) return SMS_ERR_KEY;
	unsigned char *o;
	int ol, r = sm2_enc(k, in.value, in.size, &o, &ol);
	EVP_PKEY_free(k);
	return r ? SMS_ERR_CRYPTO : put_free(s, out, o, ol);
}

/* keyType -1 tries pair 1, then pair 0 */
int SMS_AsymDecrypt_withKeyType(void *hDevice, int keyType, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	if (keyType < -1 || keyType > 1) return SMS_ERR_PARAM;
	for (int p = 1; p >= 0; p--) {
		unsigned char *o;
		int ol;
		if ((keyType == -1 || keyType == p) && sm2_dec(d->pair[p], in.value, in.size, &o, &ol) == 0)
			return put_free(s, out, o, ol);
	}
	return SMS_ERR_CRYPTO;
}

int SMS_AsymDecrypt(void *hDevice, PKI_DATA in, PKI_DATA *out)
{
	return SMS_AsymDecrypt_withKeyType(hDevice, -1, in, out);
}

/* pair 1 is an encryption key and signs nothing */
int SMS_Signture_withKeyType(void *hDevice, int keyType, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	if (keyType == 1) return SMS_ERR_USAGE;
	if (keyType != 0) return SMS_ERR_PARAM;
	return sm2_sign(d->pair[0], &in, out, s);
}

int SMS_Signture(void *hDevice, PKI_DATA in, PKI_DATA *out)
{
	return SMS_Signture_withKeyType(hDevice, 0, in, out);
}

/* signs with the device pair whose public key pk is */
int SMS_SigntureForCA(void *hDevice, int keyType, PKI_DATA pk, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	EVP_PKEY *k = read_pub(d, &pk);
	if (!k) return SMS_ERR_KEY;
	int p = pair_of(d, k);
	EVP_PKEY_free(k);
	if (p < 0) return SMS_ERR_KEY;
	if (p == 1 || keyType == 1) return SMS_ERR_USAGE;
	return sm2_sign(d->pair[p], &in, out, s);
}

int SMS_Verify(void *hDevice, PKI_DATA pk, PKI_DATA src, PKI_DATA sign)
{
	SESSION(hDevice);
	EVP_PKEY *k = read_pub(d, &pk);
	if (!k) return SMS_ERR_KEY;
	int r = sm2_verify(k, &src, &sign);
	EVP_PKEY_free(k);
	return r;
}

/* ---------------------------------------------------------------- key pairs */

/* The 32-byte scalar, protected by alg 2 (SM2 under a public key) or 1 (the cipher under a symmetric key). */
static int protect(Dev *d, int alg, const PKI_DATA *prot, const unsigned char scalar[32], unsigned char **out, int *olen)
{
	if (alg == 2) {
		EVP_PKEY *pk = read_pub(d, prot);
		if (!pk) return SMS_ERR_KEY;
		int r = sm2_enc(pk, scalar, 32, out, olen);
		EVP_PKEY_free(pk);
		return r ? SMS_ERR_CRYPTO : SMS_OK;
	}
	if (alg != 1) return SMS_ERR_ALG;
	unsigned char k[MAX_KEY];
	int kl;
	CHECK(read_key(d, prot, -1, k, &kl));
	return cipher_once(d, k, kl, 1, scalar, 32, out, olen);
}

/* the key pair behind a protected private key; for alg 2 prot is a handle holding the private key */
static EVP_PKEY *unprotect(Dev *d, int alg, const PKI_DATA *prot, const PKI_DATA *priv)
{
	unsigned char *o = NULL, k[MAX_KEY];
	int ol = 0, kl, r;
	if (alg == 2) r = sm2_dec(priv_handle(d, prot), priv->value, priv->size, &o, &ol);
	else if (alg == 1) r = read_key(d, prot, -1, k, &kl) || cipher_once(d, k, kl, 0, priv->value, priv->size, &o, &ol);
	else return NULL;
	EVP_PKEY *pk = !r && ol == 32 ? sm2_from_scalar(o) : NULL;
	if (!r) OPENSSL_clear_free(o, ol);
	return pk;
}

int SMS_GenAsymKey(void *hDevice, int nKeyType, int nProAlgType, PKI_DATA prot, PKI_DATA *pub, PKI_DATA *priv)
{
	SESSION(hDevice);
	(void) nKeyType;
	EVP_PKEY *pk = sm2_gen();
	unsigned char scalar[32], *o = NULL, *der;
	int ol, r = sm2_scalar(pk, scalar) ? SMS_ERR_CRYPTO : protect(d, nProAlgType, &prot, scalar, &o, &ol);
	OPENSSL_cleanse(scalar, 32);
	int n = der_pub(pk, &der);
	EVP_PKEY_free(pk);
	if (!r) r = put(s, pub, der, n);
	OPENSSL_free(der);
	if (!r) r = put(s, priv, o, ol);
	OPENSSL_free(o);
	return r;
}

int SMS_Signture_withPriv(void *hDevice, PKI_DATA priv, int nProtAlgType, PKI_DATA prot, PKI_DATA in, PKI_DATA *out)
{
	SESSION(hDevice);
	EVP_PKEY *pk = unprotect(d, nProtAlgType, &prot, &priv);
	if (!pk) return SMS_ERR_KEY;
	int r = sm2_sign(pk, &in, out, s);
	EVP_PKEY_free(pk);
	return r;
}

int SMS_ImportPubkey(void *hDevice, int nKeyType, PKI_DATA pk, PKI_DATA *hKey)
{
	SESSION(hDevice);
	(void) nKeyType;
	EVP_PKEY *k = parse_pub(pk.value, pk.size);
	return k ? new_slot(s, K_PUB, NULL, 0, k, hKey) : SMS_ERR_KEY;
}

int SMS_ImportPrivkey(void *hDevice, PKI_DATA priv, int nKeyType, int nProtAlgType, PKI_DATA prot, PKI_DATA *hKey)
{
	SESSION(hDevice);
	(void) nKeyType;
	EVP_PKEY *pk = unprotect(d, nProtAlgType, &prot, &priv);
	return pk ? new_slot(s, K_PRIV, NULL, 0, pk, hKey) : SMS_ERR_KEY;
}

/* reprotects a private key: a private-key handle or a symmetric key before, a public or symmetric key after */
int SMS_TranPrivKey(void *hDevice, PKI_DATA oldProt, PKI_DATA priv, PKI_DATA newProt, PKI_DATA *out)
{
	SESSION(hDevice);
	EVP_PKEY *pk = unprotect(d, priv_handle(d, &oldProt) ? 2 : 1, &oldProt, &priv);
	if (!pk) return SMS_ERR_KEY;
	EVP_PKEY *np = read_pub(d, &newProt);
	unsigned char scalar[32], *o = NULL;
	int ol, r = sm2_scalar(pk, scalar) ? SMS_ERR_CRYPTO : protect(d, np ? 2 : 1, &newProt, scalar, &o, &ol);
	OPENSSL_cleanse(scalar, 32);
	EVP_PKEY_free(np);
	EVP_PKEY_free(pk);
	return r ? r : put_free(s, out, o, ol);
}

/* ECCrefPublicKey: 4-byte bits (little-endian when bModuleLE), 64-byte x, 64-byte y */
int SMS_ECCPub_der2Ref(int bModuleLE, const unsigned char *derPub, int derPubLen, unsigned char *refPub, int *refPubLen)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	if (!refPub || !refPubLen) return SMS_ERR_PARAM;
	EVP_PKEY *pk = parse_pub(derPub, derPubLen);
	unsigned char pt[65];
	int r = !pk || sm2_point(pk, pt) ? SMS_ERR_KEY : *refPubLen < 132 ? SMS_ERR_BUFFER : SMS_OK;
	EVP_PKEY_free(pk);
	*refPubLen = 132;
	if (r) return r;
	memset(refPub, 0, 132);
	for (int i = 0; i < 4; i++) refPub[i] = 256 >> 8 * (bModuleLE ? i : 3 - i);
	memcpy(refPub + 4 + 32, pt + 1, 32);
	memcpy(refPub + 68 + 32, pt + 33, 32);
	return SMS_OK;
}

int SMS_ECCPub_ref2Der(int bModuleLE, const unsigned char *refPub, int refPubLen, unsigned char *derPub, int *derPubLen)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	if (!refPub || refPubLen != 132 || !derPub || !derPubLen) return SMS_ERR_PARAM;
	unsigned bits = 0;
	for (int i = 0; i < 4; i++) bits |= (unsigned) refPub[i] << 8 * (bModuleLE ? i : 3 - i);
	if (bits != 256) return SMS_ERR_KEY;
	unsigned char pt[65] = { 4 }, *der;
	memcpy(pt + 1, refPub + 4 + 32, 32);
	memcpy(pt + 33, refPub + 68 + 32, 32);
	EVP_PKEY *pk = sm2_from(NULL, pt, 65);
	if (!pk) return SMS_ERR_KEY;
	int n = der_pub(pk, &der), r = n > *derPubLen ? SMS_ERR_BUFFER : SMS_OK;
	EVP_PKEY_free(pk);
	if (!r) memcpy(derPub, der, n);
	*derPubLen = n;
	OPENSSL_free(der);
	return r;
}

/* ---------------------------------------------------------------- key agreement */

int SMS_KAA_GenTmpKeyPair(void *hDevice, PKI_DATA *hTmpPub, PKI_DATA *hTmpPriv, PKI_DATA *tmpPub)
{
	SESSION(hDevice);
	EVP_PKEY *pk = sm2_gen();
	unsigned char *der;
	EVP_PKEY_up_ref(pk);
	CHECK(new_slot(s, K_PUB, NULL, 0, pk, hTmpPub));
	EVP_PKEY_up_ref(pk);
	CHECK(new_slot(s, K_PRIV, NULL, 0, pk, hTmpPriv));
	int n = der_pub(pk, &der);
	EVP_PKEY_free(pk);
	return put_free(s, tmpPub, der, n);
}

/* SM3(ECDH(local temp, peer temp) || ECDH(device pair keyType, peer) || initiator id || responder id),
 * the initiator being caller flag 1; its first 16 bytes go into a new handle */
int SMS_KAAExchangeKey(void *hDevice, int ulCallerFlag, int algType, int keyType,
		PKI_DATA hLocalTempPriv, PKI_DATA hLocalTempPub, PKI_DATA localId,
		PKI_DATA peerPub, PKI_DATA peerTempPub, PKI_DATA peerId, PKI_DATA *hExchKey)
{
	SESSION(hDevice);
	(void) hLocalTempPub;
	if ((algType != 0 && algType != 1) || (keyType != 0 && keyType != 1)
			|| (ulCallerFlag != 1 && ulCallerFlag != 2))
		return SMS_ERR_PARAM;
	EVP_PKEY *tmp = priv_handle(d, &hLocalTempPriv), *pt = read_pub(d, &peerTempPub), *pp = read_pub(d, &peerPub);
	unsigned char z[64], md[32];
	int r = !tmp || !pt || !pp || sm2_ecdh(tmp, pt, z) || sm2_ecdh(d->pair[keyType], pp, z + 32) ? SMS_ERR_KEY : SMS_OK;
	EVP_PKEY_free(pt);
	EVP_PKEY_free(pp);
	if (r) return r;
	PKI_DATA *first = ulCallerFlag == 1 ? &localId : &peerId, *second = ulCallerFlag == 1 ? &peerId : &localId;
	EVP_MD_CTX *m = EVP_MD_CTX_new();
	EVP_DigestInit_ex(m, EVP_sm3(), NULL);
	EVP_DigestUpdate(m, z, 64);
	EVP_DigestUpdate(m, first->value, first->size);
	EVP_DigestUpdate(m, second->value, second->size);
	EVP_DigestFinal_ex(m, md, NULL);
	EVP_MD_CTX_free(m);
	OPENSSL_cleanse(z, 64);
	return new_slot(s, K_SYM, md, 16, NULL, hExchKey);
}

/* ---------------------------------------------------------------- certificates */

/* converts text between charsets; the result is NUL-terminated */
static char *convert(const char *to, const char *from, const char *in, size_t n, size_t *olen)
{
	iconv_t cd = iconv_open(to, from);
	if (cd == (iconv_t) -1) return NULL;
	size_t cap = 4 * n + 1, left = cap - 1;
	char *out = malloc(cap), *o = out, *i = (char *) in;
	size_t r = iconv(cd, &i, &n, &o, &left);
	iconv_close(cd);
	if (r == (size_t) -1) { free(out); return NULL; }
	*o = 0;
	*olen = o - out;
	return out;
}

static X509 *parse_cert(const unsigned char *p, int n)
{
	return n > 0 ? d2i_X509(NULL, &p, n) : NULL;
}

int SMS_ExportCert(void *hDevice, int nTypeFlag, PKI_DATA *cert)
{
	SESSION(hDevice);
	if (nTypeFlag != 0 && nTypeFlag != 1) return SMS_ERR_PARAM;
	unsigned char *der = NULL;
	int n = i2d_X509(d->cert[nTypeFlag], &der);
	return put_free(s, cert, der, n);
}

int SMS_UK_ExportCert(void *hDevice, int nTypeFlag, PKI_DATA *cert)
{
	return SMS_ExportCert(hDevice, nTypeFlag, cert);
}

/* replaces pair nCertType's certificate; its key must be that pair's */
int SMS_ImportCert(void *hDevice, int nCertType, PKI_DATA cert)
{
	SESSION(hDevice);
	if (nCertType != 0 && nCertType != 1) return SMS_ERR_PARAM;
	X509 *x = parse_cert(cert.value, cert.size);
	if (!x) return SMS_ERR_CERT;
	if (EVP_PKEY_eq(X509_get0_pubkey(x), d->pair[nCertType]) != 1) {
		X509_free(x);
		return SMS_ERR_KEY;
	}
	X509_free(d->cert[nCertType]);
	d->cert[nCertType] = x;
	return SMS_OK;
}

/* the subject as one line of GBK text */
int SMS_GetDnFromCert(PKI_DATA cert, PKI_DATA *dn)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	X509 *x = parse_cert(cert.value, cert.size);
	if (!x) return SMS_ERR_CERT;
	BIO *b = BIO_new(BIO_s_mem());
	X509_NAME_print_ex(b, X509_get_subject_name(x), 0, XN_FLAG_ONELINE & ~ASN1_STRFLGS_ESC_MSB);
	X509_free(x);
	char *text;
	long n = BIO_get_mem_data(b, &text);
	size_t gl;
	char *gbk = convert("GBK", "UTF-8", text, n, &gl);
	BIO_free(b);
	if (!gbk) return SMS_ERR_CERT;
	int r = put(NULL, dn, (unsigned char *) gbk, (int) gl);
	free(gbk);
	return r;
}

int SMS_GetSnFromCert(PKI_DATA cert, PKI_DATA *sn)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	X509 *x = parse_cert(cert.value, cert.size);
	if (!x) return SMS_ERR_CERT;
	BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
	char *hex = BN_bn2hex(bn);
	int r = put(NULL, sn, (unsigned char *) hex, (int) strlen(hex));
	OPENSSL_free(hex);
	BN_free(bn);
	X509_free(x);
	return r;
}

/* the SubjectPublicKeyInfo as the certificate holds it, decodable or not */
static int cert_pubkey(X509 *x, unsigned char **der)
{
	*der = NULL;
	return i2d_X509_PUBKEY(X509_get_X509_PUBKEY(x), der);
}

int SMS_GetPubkeyFromCert(PKI_DATA cert, PKI_DATA *pubkey)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	X509 *x = parse_cert(cert.value, cert.size);
	if (!x) return SMS_ERR_CERT;
	unsigned char *der;
	int n = cert_pubkey(x, &der);
	X509_free(x);
	return put_free(NULL, pubkey, der, n);
}

static int put_time(const ASN1_TIME *t, PKI_DATA *out)
{
	struct tm tm;
	char text[16];
	if (!ASN1_TIME_to_tm(t, &tm)) return SMS_ERR_CERT;
	strftime(text, sizeof text, "%Y%m%d%H%M%S", &tm);
	return put(NULL, out, (unsigned char *) text, 14);
}

int SMS_GetValidDateFromCert(PKI_DATA cert, PKI_DATA *start, PKI_DATA *end)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	X509 *x = parse_cert(cert.value, cert.size);
	if (!x) return SMS_ERR_CERT;
	int r = put_time(X509_get0_notBefore(x), start);
	if (!r) r = put_time(X509_get0_notAfter(x), end);
	X509_free(x);
	return r;
}

int SMS_GetPubkeyFromBase64Cert(const unsigned char *cert, int certLen, unsigned char *pubkey, int *pubkeyLen)
{
	if (!g_init) return SMS_ERR_NOT_INIT;
	if (!cert || !pubkey || !pubkeyLen) return SMS_ERR_PARAM;
	unsigned char *der, *pk;
	int n = b64_decode(cert, certLen, &der);
	if (n < 0) return SMS_ERR_PARAM;
	X509 *x = parse_cert(der, n);
	OPENSSL_free(der);
	if (!x) return SMS_ERR_CERT;
	n = cert_pubkey(x, &pk);
	X509_free(x);
	int r = n > *pubkeyLen ? SMS_ERR_BUFFER : SMS_OK;
	if (!r) memcpy(pubkey, pk, n);
	*pubkeyLen = n;
	OPENSSL_free(pk);
	return r;
}

static int time_valid(X509 *x, time_t *at)
{
	return X509_cmp_time(X509_get0_notBefore(x), at) < 0 && X509_cmp_time(X509_get0_notAfter(x), at) > 0;
}

/* a root certificate: self-issued, self-signed and within its validity */
int SMS_VerifyCARootCert(void *hDevice, PKI_DATA cert)
{
	SESSION(hDevice);
	X509 *x = parse_cert(cert.value, cert.size);
	if (!x) return SMS_ERR_CERT;
	int ok = X509_check_issued(x, x) == X509_V_OK && X509_verify(x, X509_get0_pubkey(x)) == 1 && time_valid(x, NULL);
	X509_free(x);
	return ok ? SMS_OK : SMS_ERR_CERT;
}

/* the chain is DER certificates back to a self-signed root, which is trusted; the CRL is the issuer's */
static int verify_cert(void *hDevice, PKI_DATA cert, PKI_DATA chain, PKI_DATA crl, time_t *at)
{
	SESSION(hDevice);
	X509 *x = parse_cert(cert.value, cert.size);
	if (!x) return SMS_ERR_CERT;
	X509_STORE *store = X509_STORE_new();
	STACK_OF(X509) *untrusted = sk_X509_new_null();
	const unsigned char *p = chain.value, *end = chain.value + (chain.size > 0 ? chain.size : 0);
	X509 *c;
	int ok = 1;
	while (ok && p < end && (ok = (c = d2i_X509(NULL, &p, end - p)) != NULL)) {
		if (X509_check_issued(c, c) == X509_V_OK) X509_STORE_add_cert(store, c);
		sk_X509_push(untrusted, c);
	}
	if (ok && crl.size > 0) {
		p = crl.value;
		X509_CRL *cl = d2i_X509_CRL(NULL, &p, crl.size);
		ok = cl && X509_STORE_add_crl(store, cl);
		X509_CRL_free(cl);
		X509_STORE_set_flags(store, X509_V_FLAG_CRL_CHECK);
	}
	X509_STORE_CTX *ctx = X509_STORE_CTX_new();
	if (ok && X509_STORE_CTX_init(ctx, store, x, untrusted)) {
		if (at) X509_STORE_CTX_set_time(ctx, 0, *at);
		ok = X509_verify_cert(ctx) == 1;
	} else ok = 0;
	X509_STORE_CTX_free(ctx);
	sk_X509_pop_free(untrusted, X509_free);
	X509_STORE_free(store);
	X509_free(x);
	return ok ? SMS_OK : SMS_ERR_CERT;
}

int SMS_VerifyCert(void *hDevice, PKI_DATA cert, PKI_DATA chain, PKI_DATA crl)
{
	return verify_cert(hDevice, cert, chain, crl, NULL);
}

int SMS_VerifyCertEx(void *hDevice, PKI_DATA cert, PKI_DATA chain, PKI_DATA crl, int time)
{
	time_t at = (time_t) (unsigned) time;
	return verify_cert(hDevice, cert, chain, crl, &at);
}

/* ---------------------------------------------------------------- P10 requests */

/* type 1 Base64 text, 0 DER; the subject's fields come in GBK and go out as UTF-8 strings */
int SMS_GenP10(void *hDevice, int type, const st_cert_req *req, PKI_DATA pk, int nPubformat, int bModuleLE,
		PKI_DATA *p10)
{
	SESSION(hDevice);
	static const int NIDS[18] = { NID_countryName, NID_stateOrProvinceName, NID_localityName,
		NID_organizationName, NID_organizationalUnitName, NID_commonName, NID_pkcs9_emailAddress,
		NID_rfc822Mailbox, NID_title, NID_description, NID_givenName, NID_initials, NID_name, NID_surname,
		NID_generationQualifier, NID_streetAddress, NID_userPassword, NID_postalAddress };
	if (!req || (type != 0 && type != 1)) return SMS_ERR_PARAM;
	EVP_PKEY *k = NULL;
	if (nPubformat == 0) k = parse_pub(pk.value, pk.size);
	else if (nPubformat == 1) {
		unsigned char der[256];
		int dl = sizeof der;
		if (!SMS_ECCPub_ref2Der(bModuleLE, pk.value, pk.size, der, &dl)) k = parse_pub(der, dl);
	} else return SMS_ERR_PARAM;
	int p = pair_of(d, k);
	EVP_PKEY_free(k);
	if (p < 0) return SMS_ERR_KEY;
	X509_REQ *x = X509_REQ_new();
	X509_NAME *name = X509_NAME_new();
	int r = SMS_OK;
	for (int i = 0; i < 18 && !r; i++) {
		const char *f = (const char *) req + 64 * i;
		size_t n = strnlen(f, 64), ul;
		if (!n) continue;
		char *utf8 = convert("UTF-8", "GBK", f, n, &ul);
		if (!utf8 || !X509_NAME_add_entry_by_NID(name, NIDS[i], V_ASN1_UTF8STRING, (unsigned char *) utf8, (int) ul, -1, 0))
			r = SMS_ERR_PARAM;
		free(utf8);
	}
	unsigned char *der = NULL;
	int n = 0;
	if (!r && !(X509_REQ_set_version(x, 0) && X509_REQ_set_subject_name(x, name) && X509_REQ_set_pubkey(x, d->pair[p])
			&& X509_REQ_sign(x, d->pair[p], EVP_sm3()) > 0 && (n = i2d_X509_REQ(x, &der)) > 0))
		r = SMS_ERR_CRYPTO;
	X509_NAME_free(name);
	X509_REQ_free(x);
	if (r) return r;
	if (type == 0) return put_free(s, p10, der, n);
	r = put_b64(s, p10, der, n);
	OPENSSL_free(der);
	return r;
}

/* ---------------------------------------------------------------- USB-key files and key id */

static UkFile *uk_file(Dev *d, const char *name, int create)
{
	for (UkFile *f = d->files; f; f = f->next)
		if (!strcmp(f->name, name)) return f;
	if (!create) return NULL;
	UkFile *f = calloc(1, sizeof(UkFile));
	snprintf(f->name, sizeof f->name, "%s", name);
	f->next = d->files;
	d->files = f;
	return f;
}

/* returns the number of bytes written, or a negative code */
int SMS_UK_WriteFile(void *hDevice, const char *fileName, int offset, PKI_DATA data)
{
	Sess *s = find_sess(hDevice);
	if (!s) return -(g_init ? SMS_ERR_HANDLE : SMS_ERR_NOT_INIT);
	if (!fileName || !*fileName || strlen(fileName) >= 128 || offset < 0 || data.size < 0
			|| offset > INT_MAX - data.size) return -SMS_ERR_PARAM;
	UkFile *f = uk_file(s->dev, fileName, 1);
	if (offset + data.size > f->len) {
		unsigned char *grown = realloc(f->data, offset + data.size);
		if (!grown) return -SMS_ERR_FILE;
		f->data = grown;
		memset(f->data + f->len, 0, offset + data.size - f->len);
		f->len = offset + data.size;
	}
	if (data.size) memcpy(f->data + offset, data.value, data.size);
	return data.size;
}

int SMS_UK_ReadFile(void *hDevice, const char *fileName, int offset, long size, PKI_DATA *data)
{
	SESSION(hDevice);
	UkFile *f = fileName ? uk_file(d, fileName, 0) : NULL;
	if (!f) return SMS_ERR_FILE;
	if (offset < 0 || size < 0 || offset + size > f->len) return SMS_ERR_PARAM;
	return put(s, data, f->data + offset, (int) size);
}

/* hex of SM3 over the signing key's public key */
int SMS_UK_getKeyId(void *hDevice, PKI_DATA *keyId)
{
	SESSION(hDevice);
	unsigned char *der, md[32];
	char hex[65];
	int n = der_pub(d->pair[0], &der);
	EVP_Digest(der, n, md, NULL, EVP_sm3(), NULL);
	OPENSSL_free(der);
	for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02X", md[i]);
	return put(s, keyId, (unsigned char *) hex, 64);
}
