/*
 * Holds one country's code, name, dial code and flag resource id, all set together by the
 * constructor.
 */
package registro

class Country {
    var code: String
    var name: String
    var dialCode: String
    var flag: Int = -1

    constructor(code: String, name: String, dialCode: String, flag: Int) {
        this.code = code
        this.name = name
        this.dialCode = dialCode
        this.flag = flag
    }


}
