package transform

import result.ResultData
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

/** Computes its [ResultData] from [callable] when run. */
class ResultTransformer(callable: Callable<ResultData?>) : FutureTask<ResultData?>(callable)
