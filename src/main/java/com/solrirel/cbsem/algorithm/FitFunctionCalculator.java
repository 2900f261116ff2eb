package com.solrirel.cbsem.algorithm;

import com.solrirel.license6.Construct2;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.core.EigenSolver;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

import java.util.Arrays;

public class FitFunctionCalculator {

	
	/**
	 * Calculates the value of the fit function for the given model, using the
	 * model's estimator method.
	 * @param model the model to evaluate
	 * @param sigmaSquare the implied covariance matrix
	 * @param rSquare matrix used only by the maximum likelihood fit function
	 * @param gamma optional matrix used only by the maximum likelihood fit function, may be null
	 * 
	 * @return the fit, or NaN for an unknown estimator method
	 */
	public static double evaluate(CalculationInput model, Matrix<Construct2, Construct2> sigmaSquare, Matrix<Construct2, Construct2> rSquare,  Matrix<Construct2, String> gamma){
		// The estimator comes from the model, not from the caller. Each branch passes sigmaSquare,
		// which the GLS and ULS helpers receive as rSquare.
		switch (model.getEstimatorMethod()) {
		case ML:
			return evaluateLogLikelihood(model,sigmaSquare, rSquare, gamma);
		case GLS:
			return evaluateScaledTrace(model, sigmaSquare, gamma);
		case ULS:
			return evaluateTraceTerm(model, sigmaSquare,gamma);
		case WLS: 
			return evaluateWls(model, sigmaSquare, gamma);
		case DWLS:
			return evaluateDwls(model, sigmaSquare, gamma);
		case MLR:
			return evaluateMlr(model, sigmaSquare, gamma);
		case MLM:
			return evaluateMlm(model, sigmaSquare, gamma);
		default:
			return Double.NaN;
		}
	} 
	
	
   /**
	 * Evaluates the maximum likelihood fit function.
	 *
	 * @param model the model to evaluate
	 * @param sigmaSquare the implied covariance matrix
	 * @param rSquare matrix multiplied with the sample covariance in the trace term
	 * @param gamma optional matrix that adjusts the sample covariance, may be null
	 * @return the fit, infinite if the implied covariance matrix is singular, never a finite negative value
	 */
    private static double evaluateLogLikelihood(CalculationInput model, Matrix<Construct2, Construct2> sigmaSquare, Matrix<Construct2, Construct2> rSquare, Matrix<Construct2, String> gamma) {
      {
	    	Matrix N = model.getSampleCovariance(); 
	    	int   P = N.columns();
	        Matrix LP = sigmaSquare;
	 	   
	 	   // Checked before taking the log: a zero or negative determinant would give negative
	 	   // infinity or NaN instead of a clean infinite fit.
	 	   if(isSingular(LP)) return Double.POSITIVE_INFINITY;
	 	   double val1;
	       if(gamma==null)
	          val1  = Math.log(LP.determinant())     + trace(N.multiply(rSquare)) - model.getSampleLogDeterminant() - P;
	       else
	       {
	    	   // G is the transposed parameter matrix minus gamma, and G·Gᵀ is added to the sample
	    	   // covariance before the trace term.
	    	   Matrix G = model.getMeans().transpose().subtract(gamma); 
	    	   Matrix B = model.getSampleCovariance().add(G.multiply(G.transpose()));
	    	   val1  = Math.log(LP.determinant())     + trace(B.multiply(rSquare)) - model.getSampleLogDeterminant() - P;
	       }
	       // Finite negative values become 0. NaN and infinities are returned unchanged.
	       return Double.isFinite(val1) && (val1< 0) ? 0 : val1;
	        
        }
    }
	
















/**
 * Checks if a  matrix A is singular.
 *
 * @param A the matrix to check for singularity.
 * @return True if the matrix is singular, false otherwise.
 */
    private static  <R, C> boolean isSingular(Matrix<R, C> A) {
       try{
    	   // A failing eigen decomposition falls into the catch and counts as singular.
    	   double[] eigenvalues =       new EigenSolver<R, C>(A).getRealEigenvalues();
      double epsilon = Math.sqrt(machineEpsilon());
      // Any eigenvalue below the square root of machine epsilon counts, negative ones included, so
      // a matrix that is not positive definite is also reported singular.
      return  Arrays.stream(eigenvalues).sum() == 0 || Arrays.stream(eigenvalues).anyMatch(v->v<epsilon);
      }
      catch(EigenSolver.EigenException err){
    	  return true;
      }
  }
  
  private static <R, C> double logSafeDeterminant(Matrix<R, C> A) {
	  	  // Returns the log of machine epsilon instead of negative infinity, so the result stays
	  	  // finite.
	  	  if(isSingular(A)) return Math.log(machineEpsilon());
	  else			      return  Math.log(A.determinant());
  } 
  
    public static <R> Matrix<R, R> toSafeMatrix(Matrix<R, R> A){
   // Returns the inverse, falling back to the pseudo-inverse when the matrix is singular.
   if(isSingular(A)) return pseudoInverse(A);
    else 				  return A.inverse(); 
    }

    /** The Moore-Penrose inverse, from the singular value decomposition. */
    private static <R> Matrix<R, R> pseudoInverse(Matrix<R, R> A) {
        return Matrix.fromRealMatrix(A.getColumnKeys(), A.getRowKeys(),
                new SingularValueDecomposition(A.toRealMatrix()).getSolver().getInverse());
    }

    /** The sum of the diagonal entries. */
    private static double trace(Matrix<?, ?> A) {
        return Arrays.stream(A.diagonal()).sum();
    }
  
    // Doubles eps until adding it to one gives a result different from one.
    private static double machineEpsilon() {
      double one = 1.0;
      double zero = one - one;
      double eps = 1.3877787807814457E-17;
      // Ends once eps is large enough that adding it to one changes the result.
      while((one + eps) - one == zero) {
          eps *= 2;
      }
      return eps;
    }

	
	
	/**
	 * Evaluates the scaled trace fit function used by generalized least squares
	 * (GLS).
	 *
	 * @param model the model to evaluate
	 * @param rSquare the implied covariance matrix
	 * @param gamma not used
	 * @return the fit
	 */
	private static double evaluateScaledTrace(CalculationInput model, Matrix<Construct2, Construct2> rSquare, Matrix<Construct2, String> gamma) {

		Matrix N = model.getSampleCovariance(); 
		// The sample covariance must be invertible. The residual is scaled by its inverse.
		Matrix F = N.inverse().multiply(N.subtract(rSquare)); 
        // The factor is 0.5·(n−1)/n; for n = 100 it is 0.495, and for n = 1 the fit is 0.
        return 0.5 *  (model.getSampleSize() - 1.0) / model.getSampleSize() * trace(F.multiply(F));
	}


	
	
	/**
	 * Evaluates the trace-term fit function used by unweighted least squares
	 * (ULS).
	 *
	 * @param model the model to evaluate
	 * @param rSquare the implied covariance matrix
	 * @param gamma not used
	 * @return the fit
	 */

	private static double evaluateTraceTerm(CalculationInput model, Matrix<Construct2, Construct2> rSquare, Matrix<Construct2, String> gamma) {
		Matrix N = model.getSampleCovariance(); 
		Matrix F = N.subtract(rSquare);
		// Same scaling as GLS, applied to the raw residual.
		return 0.5 * (model.getSampleSize() - 1.0) / model.getSampleSize() * trace(F.multiply(F.transpose()));
	}

	/**
	 * Weighted least squares fit function; not implemented, always returns 0.
	 *
	 * @param model not used
	 * @param rSquare not used
	 * @param gamma not used
	 * @return 0
	 */
	private static double evaluateWls(CalculationInput model, Matrix<Construct2, Construct2> rSquare, Matrix<Construct2, String> gamma) {
		
        return 0d;
	}

	/**
	 * Diagonally weighted least squares fit function; not implemented, always returns 0.
	 *
	 * @param model not used
	 * @param rSquare not used
	 * @param gamma not used
	 * @return 0
	 */
	private static double evaluateDwls(CalculationInput model, Matrix<Construct2, Construct2> rSquare, Matrix<Construct2, String> gamma) {
		 
		return 0d;
	}
	 
	

	/**
	 * Robust maximum likelihood (MLR) fit function; not implemented, always returns 0.
	 *
	 * @param model not used
	 * @param rSquare not used
	 * @param gamma not used
	 * @return 0
	 */
	private static double evaluateMlr(CalculationInput model, Matrix<Construct2, Construct2> rSquare, Matrix<Construct2, String> gamma) {
		return 0d;
	}

	/**
	 * Mean-adjusted maximum likelihood (MLM) fit function; not implemented, always returns 0.
	 *
	 * @param model not used
	 * @param rSquare not used
	 * @param gamma not used
	 * @return 0
	 */
	private static double evaluateMlm(CalculationInput model, Matrix<Construct2, Construct2> rSquare, Matrix<Construct2, String> gamma) {
		return 0d;
	}
}
