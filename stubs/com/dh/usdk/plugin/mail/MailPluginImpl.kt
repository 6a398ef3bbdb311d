// Stand-in login plugin (a sign-in service is not rebuilt): chosen by "loginType":"mail"; it works
// as the guest stand-in does.
package com.dh.usdk.plugin.mail

import com.dh.usdk.plugin.guest.GuestPluginImpl

class MailPluginImpl private constructor() : GuestPluginImpl(true) {
    companion object {
        private val instance = MailPluginImpl()

        @JvmStatic
        fun getInstance(): MailPluginImpl = instance
    }
}
