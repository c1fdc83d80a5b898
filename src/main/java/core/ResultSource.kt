/*
 * Wraps a result holder whose outcome selector 21 reports to a Callback2.
 */
package core

import app.camera.ResultHolder

class ResultSource(val holder: ResultHolder)
