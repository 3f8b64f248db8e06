// Stand-in for Firebase's instance-id service: the push service and Play services can't be had
// here, and no instance of it exists.
package com.google.firebase.iid.internal;

import com.google.android.gms.tasks.Task;

public interface FirebaseInstanceIdInternal {

	Task<String> getTokenTask();
}
