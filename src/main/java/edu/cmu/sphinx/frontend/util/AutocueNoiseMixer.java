/*
 * Blends random noise into each audio frame pulled from the predecessor, when a positive noise
 * factor is set, before passing the frame on. getData fetches one item and hands it to mix. mix
 * picks the frame type and rebuilds an equivalent frame around noisy samples. The two addNoise
 * overloads do the per-sample arithmetic, using one shared Random. The factor comes either from
 * the constructor or from the noiseFactor property in newProperties; at the default of 0, frames
 * pass through untouched.
 */
package edu.cmu.sphinx.frontend.util;

import edu.cmu.sphinx.frontend.BaseDataProcessor;
import edu.cmu.sphinx.frontend.Data;
import edu.cmu.sphinx.frontend.DataProcessingException;
import edu.cmu.sphinx.frontend.DoubleData;
import edu.cmu.sphinx.frontend.FloatData;
import edu.cmu.sphinx.frontend.Signal;
import edu.cmu.sphinx.frontend.endpoint.SpeechClassifiedData;
import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.S4Double;

import java.util.Random;

public class AutocueNoiseMixer extends BaseDataProcessor {

    /**
     * The SphinxProperty that specifies the noise factor.
     */
    @S4Double(defaultValue = 0)
    public static final String PROP_NOISE_FACTOR = "noiseFactor";
    /**
     * Blend weight used by both addNoise overloads; a value of 0 or below makes getData return
     * frames unchanged.
     */
    private float noiseFactor = 0.0f;

    /**
     * One generator, created without a seed and shared by both overloads, so the noise differs
     * from run to run.
     */
    private Random rand = new Random();

    /**
     * Constructor for NoiseMixer
     *
     */
    public AutocueNoiseMixer(float nf) {
        super();
        initLogger();
        noiseFactor = nf;
    }

    public AutocueNoiseMixer() {
        super();
    }

    /* (non-Javadoc)
     * @see edu.cmu.sphinx.util.props.Configurable#newProperties(edu.cmu.sphinx.util.props.PropertySheet)
     */
    @Override
    public void newProperties(PropertySheet ps)
            throws PropertyException {
        super.newProperties(ps);

        logger = ps.getLogger();

        noiseFactor = ps.getFloat(PROP_NOISE_FACTOR);

    }

    @Override
    public void initialize() {
        super.initialize();
    }

    public Data getData() throws DataProcessingException {
        Data input = getPredecessor().getData();

        // When mixing is off, the frame is neither copied nor rebuilt.
        if (noiseFactor > 0.0f) {
            input = mix(input);
        }

        return input;
    }

    /**
     * Mixes noise into the given Data.
     *
     * @param input the Data to process.
     * @return the Data after it has been processed.
     */
    private Data mix(Data input) {
        Data current = input;

        // Signal objects are returned as they are; only frames that carry samples are rebuilt.
        if (current instanceof Signal) {
            return current;
        } else {

            if (current instanceof DoubleData) {

                int sr = ((DoubleData) current).getSampleRate();
                long fsn = ((DoubleData) current).getFirstSampleNumber();
                long ct = ((DoubleData) current).getCollectTime();

                DoubleData dd = ((DoubleData) current);
                double[] values = dd.getValues();
                // addNoise writes into the array it is given and returns it; the new frame keeps
                // the sample rate, collect time and first sample number, so timing downstream is
                // unchanged.
                values = addNoise(values);
                current = new DoubleData(values, sr, ct, fsn);
            } else if (current instanceof SpeechClassifiedData) {
                DoubleData dd = ((SpeechClassifiedData) current).getDoubleData();
                double[] values = dd.getValues();
                values = addNoise(values);

                boolean isSpeech = ((SpeechClassifiedData) current).isSpeech();
                int sr = dd.getSampleRate();
                long fsn = dd.getFirstSampleNumber();
                long ct = dd.getCollectTime();
                dd = new DoubleData(values, sr, ct, fsn);

                // The speech flag is copied so the rebuilt wrapper keeps its classification.
                current = new SpeechClassifiedData(dd, isSpeech);

            } else if (current instanceof FloatData) {
                int sr = ((FloatData) current).getSampleRate();
                long fsn = ((FloatData) current).getFirstSampleNumber();
                long ct = ((FloatData) current).getCollectTime();

                FloatData fd = ((FloatData) current);
                float[] values = fd.getValues();
                values = addNoise(values);
                current = new FloatData(values, sr, ct, fsn);

            }
        }

        return current;
    }

    private float[] addNoise(float[] values) {
        float rnd = 0f;

        float noise = 0f;
        float sample = 0f;

        int len = values.length;

        for (int i = 0; i < len; i++) {

            sample = values[i];

            rnd = rand.nextFloat();
            rnd = (rnd * 2f) - 1f;
            noise = (sample) * (rnd);

            // Blends the sample with a copy of itself scaled by a uniform value in [-1,1): for
            // noiseFactor 0.5, sample 0.4 and rnd 0.5, noise is 0.2 and the result is 0.1 + 0.2 =
            // 0.3. Because noise is proportional to the sample, zero samples stay zero.
            values[i] = ((noiseFactor * noise) + ((1f - noiseFactor) * sample));
        }

        return values;
    }

    private double[] addNoise(double[] values) {
        float rnd = 0f;

        double noise = 0f;
        double sample = 0f;

        int len = values.length;

        for (int i = 0; i < len; i++) {

            sample = values[i];

            rnd = rand.nextFloat();
            // Same arithmetic as the float overload, with the float random value widened to double
            // in the product.
            rnd = (rnd * 2f) - 1f;
            noise = (sample) * (rnd);

            values[i] = ((noiseFactor * noise) + ((1f - noiseFactor) * sample));
        }

        return values;
    }
}
