/*
 * Holds six derivative matrices, each keyed by Construct2, Model or String, as one mutable bean
 * whose accessors, equals, hashCode and toString Lombok generates.
 */
package com.solrirel.cbsem.algorithm;

import com.solrirel.license6.Construct2;
import com.solrirel.license.client.Model;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import lombok.Data;

@Data
public class CbsemParameterDerivatives {

    Matrix<Construct2, Model> lambdaDerivative;
    Matrix<Model, Model> betaDerivative;
    Matrix<Model, Model> psiDerivative;
    Matrix<Construct2, Construct2> thetaDerivative;
    /**
     * Columns are keyed by String here and in alphaDerivative, unlike the four matrices above.
     */
    Matrix<Construct2, String> nuDerivative;
    Matrix<Model, String> alphaDerivative;

}
