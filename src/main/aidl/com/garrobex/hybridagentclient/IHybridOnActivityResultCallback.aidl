package com.garrobex.hybridagentclient;

/** Hands the result of an activity started in another profile back to the client. */
interface IHybridOnActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, in Intent data);
    int getPid();
    int getUid();
}
