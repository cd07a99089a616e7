package com.torneno.common.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

/**
 * Splits text into words (Unicode word breaks), lower-cases them and folds accented letters to
 * ASCII, so "Élan" is found by "elan". No stop words are removed.
 */
public class AppianAnalyzer extends ReusableAnalyzerBase {
  /**
   * Indexes and queries must use the same analysis; changing the version can change the tokens of
   * existing indexes.
   */
  private static final Version VERSION = Version.LUCENE_36;

  @Override
  protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
    StandardTokenizer source = new StandardTokenizer(VERSION, reader);
    TokenStream result = new StandardFilter(VERSION, source);
    result = new LowerCaseFilter(VERSION, result);
    result = new ASCIIFoldingFilter(result);
    // The tokenizer is the source so the base class can reset it with a new reader and reuse the
    // chain.
    return new TokenStreamComponents(source, result);
  }
}
