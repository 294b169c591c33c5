package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
    The <code>SingularMatrixException</code> is a problem-related exception
    indicating that a matrix is singular.
 */
public class SingularMatrixException
    extends IMSLException
{
    private static final long serialVersionUID = -8931775643377062703L;
    private static final int check = Messages.check(0);

    /**
    Constructs a SingularMatrixException object. */
    public SingularMatrixException()
    {                                   
      // The message is looked up by key in the com.telvovio.math messages, with no arguments passed.
      super("com.telvovio.math", "SingularMatrixException.Message", null);     
    }        
}
