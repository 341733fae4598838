// Stands in for Universal Image Loader's WeakMemoryCache (com.nostra13.universalimageloader.cache.memory.impl),
// under the obfuscated name the app code uses.
package com.b.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

public class c extends WeakMemoryCache {
}
