/*
 * Minimizes a function of a coordinate vector by nonlinear conjugate gradients. minimize calls
 * lineMinimize along the current direction, then rebuilds the direction from the new gradient with
 * the Polak–Ribière factor. lineMinimize first brackets a minimum along that direction with
 * bracket, using golden-ratio growth and parabolic extrapolation, then refines the step with
 * Brent's method in brentMinimize. All trial points are evaluated through evaluateAlong, which
 * calls energy at a point on the line. A run stops on a small relative energy change, an iteration
 * cap or a wall-clock limit.
 */
package beldetia.calculations.clean;

public class FRPRMinimalization {
    

	/**
	 * When set, minimize compares the time elapsed since the caller's startTime with timeLimit, in
	 * milliseconds.
	 */
	boolean useTimeLimit=true;
	long timeLimit=5000;
    boolean verbose = false;
    int maxIterations=300;
    int maxBrentIterations=100;
    static double GOLDEN_RATIO=1.618034;
    static double EPSILON=1.0e-10;

    
	/**
	 * Changes x in place. iter[0] receives the last iteration index, and the return value is the
	 * final energy.
	 */
	double minimize(double[] x, double[][] uMat, 
		double tolerance, 
		int[] iter,
		double[] gradientBuffer,
		long startTime) throws Exception{
		double fret=0;
        double fp, gg, dgg;
        double gam=0;
        int N = x.length;
        int j;
        double[] g = new double[N];
        double[] s = new double[N];
        double[] h = new double[N];
        double[] gradient;
      
		
		fp = energy( x);
        gradient= gradient(x,gradientBuffer);

        // g keeps the last negative gradient and h the current direction. The gradient array is
        // overwritten with the direction because lineMinimize reads its direction from that
        // argument and scales it in place.
        for (j = 0; j < N; j++) {
            g[j] = -gradient[j];
            gradient[j] = h[j] = g[j];
        }
        for (int its = 0; its < maxIterations; its++) {

			// Once more than timeLimit ms have passed, its jumps to maxIterations, so this
			// iteration still does its line search, the loop then ends, and iter[0] reports
			// maxIterations.
			if ( useTimeLimit && (System.currentTimeMillis()-timeLimit) > startTime ) {
				if (verbose) System.err.println("Time limit reached in Optimization.");
				its =maxIterations;
			}
            iter[0] = its;
			
            fret = lineMinimize(x,gradient,uMat);
			
           
            // Relative convergence test: with fp 10, fret 9.99 and tolerance 0.01, 0.02 is below
            // 0.1999, so fret is returned. EPSILON lets exactly zero energies pass.
            if (2.0 * Math.abs(fret - fp) < tolerance * (Math.abs(fret) + Math.abs(fp) + EPSILON)) {
                return fret;
            }
			
			

		   fp = energy(x);
			
            gradient= gradient(x,gradientBuffer);
           

            gg = dgg = 0;
            for (j = 0; j < N; j++) {
                gg += g[j]*g[j];
                // Since g holds the old negative gradient, dgg sums (new − old gradient) · new
                // gradient, while gg is the squared old gradient.
                dgg += (gradient[j] + g[j]) * gradient[j];
            }
       

            // A zero old gradient would make gam divide by zero, so the current energy is returned
            // instead.
            if (gg==0) return fret;
            
            gam=dgg/gg;
            for (j = 0; j < N; j++) {
                g[j] = -gradient[j];
                // The new direction is the negative new gradient plus gam times the old direction,
                // written back into the gradient array for the next line search.
                gradient[j] = h[j] = g[j] + gam * h[j];
            }
        
            
        }
        
		if ( verbose ) System.err.println(" Iteration limit reached in frprmn");
        return fret;
    }

    double lineMinimize(double[] x, double[] gradient, double[][] uMat) throws Exception
    {
        double tol = 2.0e-10;
        double fret=0;
		int N = x.length;
		double[] xcom = new double[N];
		double[] ximcom = new double[N];
		
        int j;
    
        // The start point and direction are copied, so x is left untouched until the final step is
        // applied.
        for (j = 0; j < N; j++) {
            xcom[j] = x[j];
            ximcom[j] = gradient[j];
        }
        double[] ax = new double[3];
        double[] fx = new double[3];
        double[] xxf = new double[2];
        ax[0] = 0.0;
        ax[1] = 1.0;
		// Only when uMat is non-null, the initial trial step is halved while the energy there is
		// NaN: 1, 0.5, 0.25 and so on.
		while ( uMat!=null && Double.isNaN(evaluateAlong( ax[1],  xcom,  ximcom) ))
			ax[1] = ax[1] / 2.0;
       
		xxf[0] = 0.0;
        xxf[1] = tol;

        bracket(ax, fx,  xcom,  ximcom,  uMat);


        fret=brentMinimize( ax, xxf,  xcom,  ximcom);
        for (j = 0; j < N; j++) {
            // Turns the direction into the step actually taken, xmin times the direction, and
            // applies it to x.
            gradient[j] *= xxf[0];
            x[j] += gradient[j];
        }
		
        return fret;
    }
    double evaluateAlong(double x, double[] p, double[] xi) throws Exception
    {
		int n=p.length;
        int j;
		double[] xt = new double[n];
        for (j = 0; j < n; j++)
            xt[j] = p[j] + x * xi[j];
		
		return energy(xt);

    }

	void bracket(double[] ax, double[] fx, double[] pCom, double[] xiCom, double[][] uMat) throws Exception {
					
        int  GLIMIT = 100;
		
        double TINY=1.0e-20;
        double dum=0,fa, fb, fc = fx[2];
        double ulim, u, r, q, fu;


        fa=evaluateAlong(ax[0], pCom, xiCom);
        fb=evaluateAlong(ax[1], pCom, xiCom);
		
        if (fb > fa) {
            dum = ax[0];
            ax[0] = ax[1];
            ax[1] = dum;
            dum = fb;
            fb = fa;
            fa = dum;
        }
        double golden = GOLDEN_RATIO;
        // From 0 and 1, the third point starts at 2.618. While its energy is NaN and uMat is
        // non-null, the factor is halved, giving 1.809, then 1.4045.
        ax[2] = ax[1] + golden * (ax[1] - ax[0]);
		while ( Double.isNaN(fc=evaluateAlong(ax[2],pCom, xiCom)) && uMat!=null )
			ax[2] = ax[1] + (golden = golden/2.0) * (ax[1] - ax[0]);
        // The loop runs until the middle energy is no higher than the third, meaning the three
        // points bracket a minimum. u is the vertex of the parabola through them, and TINY keeps
        // its denominator away from zero.
        while (fb > fc) {
            r = (ax[1] - ax[0]) * (fb - fc);
            q = (ax[1] - ax[2]) * (fb - fa);
            u = ax[1] - ((ax[1] - ax[2]) * q - (ax[1] - ax[0]) * r) /
                    (2.0 * copySign(Math.max(Math.abs(q - r), TINY), q - r));
            ulim = ax[1] + GLIMIT * (ax[2] - ax[1]);
            // There are four cases: u between ax[1] and ax[2], u between ax[2] and ulim, u beyond
            // ulim (clamped to ulim), or otherwise a plain golden step past ax[2].
            if ((ax[1] - u) * (u - ax[2]) > 0.0) {
                fu=evaluateAlong(u,pCom,xiCom);
                if (fu < fc) {
                    ax[0] = ax[1];
                    ax[1] = u;
                    fa = fb;
                    fb = fu;
                    fx[0] = fa;
                    fx[1] = fb;
                    fx[2] = fc;
                    return;
                } else if (fu > fb) {
                    ax[2] = u;
                    fc = fu;
                    fx[0] = fa;
                    fx[1] = fb;
                    fx[2] = fc;
                    return;
                }
                u = ax[2] + GOLDEN_RATIO * (ax[2] - ax[1]);
                fu=evaluateAlong(u, pCom, xiCom);
            } else if ((ax[2] - u) * (u - ulim) > 0.0) {
                fu=evaluateAlong(u,pCom,xiCom);
                if (fu < fc) {
                    ax[1] = ax[2];
                    ax[2] = u;
                    u = ax[2] + GOLDEN_RATIO * (ax[2] - ax[1]);
                    fb = fc;
                    fc = fu;
                    fu=evaluateAlong(u, pCom, xiCom);
                }
            } else if ((u - ulim) * (ulim - ax[2]) >= 0.0) {
                u = ulim;
                fu=evaluateAlong(u,pCom,xiCom);
            } else {

                u = ax[2] + GOLDEN_RATIO * (ax[2] - ax[1]);
                fu=evaluateAlong(u,pCom,xiCom);
            }


            ax[0] = ax[1];
            ax[1] = ax[2];
            ax[2] = u;
            fa = fb;
            fb = fc;
            fc = fu;
        }
        fx[0] = fa;
        fx[1] = fb;
        fx[2] = fc;
    }
	
   	
	static double copySign(double a, double b) {
        // b of zero, including -0.0, counts as positive, so copySign(3, -0.5) is -3 and
        // copySign(-3, 0) is 3.
        return b >= 0.0 ? Math.abs(a) : -Math.abs(a);
    }


     double brentMinimize(double[] ax, double[]xxf, double[] pCom, double[] xiCom) throws
        Exception {
        double CGOLD = 0.381966;
        double TOL = 1.0e-10;
        double a, u, v, w, e, d;
        double x, xm, p, q, r, tol2, tol1, fu, fv, fw, fx, b;
        int iter;

        // a and b are the bracket ends in ascending order; x is the best point, w the second best
        // and v the previous w, while d is the last step and e the one before.
        d = 0.0; e = 0.0;
        a=(ax[0]<ax[2]?ax[0]:ax[2]);
        b = (ax[0]>ax[2]?ax[0]:ax[2]);
        x = w = v = ax[1];
        fw = fv = fx = evaluateAlong(x,pCom,xiCom);

        for (iter = 0; iter < maxBrentIterations; iter++) {
		
            xm = 0.5 * (a + b);
            tol2 = 2.0 * (tol1 = xxf[1] * Math.abs(x) + TOL);
            // Stops when x lies within tol2 − (b − a)/2 of the midpoint, so the bracket has shrunk
            // to at most 2·tol2 (4·tol1) wide, and returns the step through xxf[0].
            if (Math.abs(x - xm) <= (tol2 - 0.5 * (b - a))) {
                xxf[0] = x;
                return fx;
            }
            if (Math.abs(e) > tol1) {
                r = (x - w) * (fx - fv);
                q = (x - v) * (fx - fw);
                p = (x - v) * q - (x - w) * r;
                q = 2.0 * (q - r);
                if (q > 0.0) p = -p;
                q = Math.abs(q);
                r = e;
                e = d;
                // Parabolic step is rejected if it is not smaller than half the step before last
                // or falls outside [a,b]; a golden-section step is used instead.
                if (Math.abs(p) >= Math.abs(0.5 * q * r) ||
                        p <= q * (a - x) || p >= q * (b - x)) {

                    e = (x >= xm ? a - x : b - x);
                    d = CGOLD * e;


                } else {
                    d = p / q;

                    u = x + d;
                    if (u - a < tol2 || b - u < tol2)
                        d = copySign(tol1, xm - x);
                }
            } else {

                e = (x >= xm ? a - x : b - x);
                d = CGOLD * e;

            }
            // Steps shorter than tol1 are raised to tol1 in the same direction, so every new trial
            // differs from x.
            u = (Math.abs(d) >= tol1 ? x + d : x + copySign(tol1, d));
            fu=evaluateAlong(u,pCom,xiCom);

            // If u is no worse, the bracket end on the far side of x from u moves to x, and u
            // becomes the best point while the old ones shift into w and v. Otherwise, u becomes
            // the bracket end on its own side and may replace w or v.
            if (fu <= fx) {
                if (u >= x) a = x;
                else b = x;

                v = w;
                w = x;
                x = u;
                fv = fw;
                fw = fx;
                fx = fu;
            } else {
                if (u < x) a = u;
                else b = u;

                if (fu <= fw || w == x) {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                } else if (fu <= fv || v == x || v == w) {
                    v = u;
                    fv = fu;
                }

            }
        }

        xxf[0] = x;
		if ( verbose ) System.err.println("Iteration limit reached in brent");


        return fx;
    }

   
 
  


	/**
	 * Every energy evaluation of the line searches goes through this method; as written here it
	 * returns 0 for any input.
	 */
	double energy(double[] x) throws Exception{
		return 0;
	}
	double[] gradient(double [] x, double[] xi){
		double[] f=new double[x.length];
		return f;
	}
	 
	static double minElement(double[] x) {
		// Scans from the last element toward the first, so an empty array raises
		// ArrayIndexOutOfBoundsException.
		double min = x[x.length - 1];
		for (int i = x.length - 2; i >= 0; --i) {
			min = x[i] < min ? x[i] : min;
		}
		return min;
	}

}
