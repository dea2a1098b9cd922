// Stand-in for the app runtime's IUniError/UniError: the error object handed to a fail callback.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: Any?
    var errCode: Number
    var errMsg: String
    var data: Any?
}

open class UniError() : IUniError {
    override var errSubject: Any? = null
    override var errCode: Number = 0
    override var errMsg: String = ""
    override var data: Any? = null
}
