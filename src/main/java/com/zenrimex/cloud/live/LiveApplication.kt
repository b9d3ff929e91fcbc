/*
 * Keeps the running Application in a companion field so any code can reach a Context; reading
 * context before onCreate runs throws.
 */
package com.zenrimex.cloud.live

import android.app.Application
import android.content.Context

class LiveApplication:Application() {

    companion object{
        private var _context:Application?=null
        val context:Context get() = _context!!
    }
    override fun onCreate() {
        super.onCreate()
        _context=this
    }


}
