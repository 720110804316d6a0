// Stand-in for Firebase Auth (not served): a verification id and SMS code pair; no credential is ever accepted.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    PhoneAuthCredential() {
    }
}
