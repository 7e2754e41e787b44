/*
 * A character trie of sensitive words in which every node is itself a WordTree. The node reached
 * by a word's last character is marked as an end and tagged with that word's group ids. addWord
 * and addWords build the trie. getMatchedWords scans the text from every start position and
 * reports each word ending along the walk, while checkWord and isContaintWord return a length or a
 * yes/no answer from the same walk. Nodes keep their children in a plain HashMap, which does no
 * locking of its own.
 */
package com.syrizo.scrm.chat.check;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 类描述： 敏感词树
 */
@Data
public class WordTree implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 最小匹配
     */
    public final static int MIN_MATCH_TYPE = 1;

    /**
     * 最大匹配
     */
    public final static int MAX_MATCH_TYPE = 2;

    /**
     * 是否是敏感词的终点
     */
    private boolean isEnd;

    /**
     * 该敏感词归属的词组id
     */
    private long[] groupIds;

    /**
     * addWord increments this on the node it is called on, once for each non-empty word added,
     * repeats included.
     */
    private int groupIdIndex;

    /**
     * 当前节点的字符到子节点的映射
     */
    private HashMap<Character, WordTree> next;


    public WordTree() {
        super();
        // 初始化子节点
        next = new HashMap<>();
    }

    /**
     * Equivalent to the no-argument constructor followed by addWords, with every word tagged with
     * one group id.
     */
    public WordTree(Collection<String> words, long groupId) {
        super();
        // 初始化子节点
        next = new HashMap<>();
        for (String word : words) {
            addWord(word, groupId);
        }
    }

    /**
     * 添加敏感词
     * @param words
     */
    public void addWords(Collection<String> words, long groupId) {
        for (String word : words) {
            addWord(word, groupId);
        }
    }


    /**
     * 添加敏感词
     * @param word
     * @param groupId
     */
    public void addWord(String word, long groupId) {
        // Null and empty words are ignored, so the root itself is never marked as an end.
        if (word == null || word.isEmpty()) {
            return;
        }

        WordTree cur = this;
        int len = word.length();
        for (int i = 0; i < len; i++) {
            // 从前往后依次获取敏感词字符
            char keyChar = word.charAt(i);
            // 获得敏感词字符对应的映射节点
            WordTree wordTree = cur.next.get(keyChar);
            // Shared prefixes reuse existing nodes and only the missing tail is created; for
            // example, adding abd after abc creates just the d node under b.
            if (wordTree == null) {
                // 为空,创建新的敏感词char映射节点,加入到当前敏感词链
                wordTree = new WordTree();
                cur.next.put(keyChar, wordTree);
            }
            // 从此敏感词链,移动到新的敏感词子char映射链中
            cur = wordTree;
            // 判断是不是敏感词最后一个字符
            if (i == len - 1) {
                // 是敏感词最后字符,标记为敏感词终点
                cur.isEnd = true;
                // groupIds is rebuilt through a HashSet, so it holds no duplicates and has no
                // fixed order. Example: ab added for group 5, then 7, then 5 again leaves {5, 7}.
                if (cur.groupIds == null) {
                    cur.groupIds = new long[]{groupId};
                } else {
                    // 过滤重复
                    final Set<Long> set = Arrays.stream(cur.groupIds)
                            .distinct()
                            .collect(HashSet::new, Set::add, Set::addAll);
                    set.add(groupId);
                    cur.groupIds = set.stream().mapToLong(id -> id).toArray();
                }

                this.groupIdIndex++;
            }
        }
    }

    /**
     * 判断树是否为空
     *
     * @return boolean
     */
    @JsonIgnore
    public boolean isEmpty() {
        return this.next.isEmpty();
    }

    /**
     * 判断是否包含敏感字符
     *
     * @param txt       文字
     * @param beginIndex 开始下标
     * @param matchType 匹配规则 1：最小匹配规则，2：最大匹配规则
     * @return 若存在，则返回敏感词字符的长度，不存在返回 0
     */
    public int checkWord(String txt, int beginIndex, int matchType) {
        // flag turns true once the walk passes an end node, and the returned length is 0 unless
        // that happened. Example with the words ab and abc and the text abcd from index 0: max
        // mode (2) walks a, b and c, stops at d and returns 3; min mode (1) sets flag after b,
        // breaks on c and returns 2. Any matchType other than 1 behaves as max.
        boolean flag = false;
        WordTree cur = this;

        int length = txt.length();
        int curLength = 0;
        for (int i = beginIndex; i < length; i++) {
            char word = txt.charAt(i);
            cur =  cur.next.get(word);

            if (cur == null) {
                // 此时跳出循环
                break;
            }
            // In min mode this stops the walk as soon as the first end is passed, so curLength
            // stays at that word's length.
            if (flag && (1 == matchType)) {
                break;
            }
            curLength++;
            if (cur.isEnd) {
                // 标记已匹配到敏感词
                flag = true;
            }
        }
        if (!flag) {
            curLength = 0;
        }
        return curLength;
    }

    /**
     * 判断是否包含
     * @param txt
     * @return
     */
    public boolean isContaintWord(String txt) {
        if (txt == null || txt.isEmpty()) {
            return false;
        }
        // 树中没有敏感词
        if (this.next.isEmpty()) {
            return false;
        }

        boolean flag = false;
        for (int i = 0; i < txt.length(); i++) {
            int matchFlag = this.checkWord(txt, i, MIN_MATCH_TYPE);
            if (matchFlag > 0) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 获取content中的敏感词列表
     *
     * @param txt       文字
     * @return List<MatchedWord>
     */
    public List<MatchedWord> getMatchedWords(String txt) {
        List<MatchedWord> matched = Lists.newArrayList();

        if (txt == null || txt.isEmpty()) {
            return Collections.emptyList();
        }
        // 树中没有敏感词
        if (this.next.isEmpty()) {
            return Collections.emptyList();
        }
        // For each start i, walks forward while the trie has a child for the next character and
        // records a MatchedWord at every end node, so nested and overlapping words are all
        // reported. Example with ab and abc in xabc: start 1 yields ab at [1,3) and abc at [1,4);
        // every other start finds nothing.
        int length = txt.length();
        for (int i = 0; i < length; i++) {
            WordTree cur = this;
            int curLength = 0;
            for (int k = i; k < length; k++) {
                char word = txt.charAt(k);
                cur = cur.next.get(word);
                if (cur == null) {
                    break;
                }
                curLength++;
                if (cur.isEnd) {
                    String curWord = txt.substring(i, i + curLength);
                    MatchedWord matchedWord = cur.getMatchedWord(curLength, i, curWord);
                    matched.add(matchedWord);
                }
            }
        }
        // Empty text or an empty trie returns an immutable empty list; otherwise the result is a
        // new mutable copy.
        return Lists.newArrayList(matched);
    }

    /**
     * 根据curLength,beginIndex,curWord获取匹配的词
     * @param curLength
     * @param beginIndex
     * @param curWord
     * @return
     */
    private MatchedWord getMatchedWord(int curLength, int beginIndex, String curWord) {
        // end is exclusive (start plus length), matching substring bounds. Each group id on the
        // node becomes one MatchedType, and groupIds is set here because addWord fills it on every
        // end node.
        MatchedWord matchedWord = new MatchedWord();
        matchedWord.setWord(curWord);
        matchedWord.setStart(beginIndex);
        matchedWord.setEnd(beginIndex + curLength);
        final Set<MatchedType> matchedTypes = Sets.newHashSet();
        for (long groupId : groupIds) {
            final MatchedType type = new MatchedType();
            type.setGroupId(groupId);
            matchedTypes.add(type);
        }
        matchedWord.setTypes(matchedTypes);
        return matchedWord;
    }
}
